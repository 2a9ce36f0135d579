package com.caltador.launcher;

public final class R {
  private R() {
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZhiyuanLauncher = 0x7f0e010a;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {
    }
  }
}
