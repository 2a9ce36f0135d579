package com.caltador.launcher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.caltador.launcher";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10036;
  public static final String VERSION_NAME = "1.0.36";
  // The system property oss.update.base.url points the launcher's update check elsewhere.
  public static final String OSS_UPDATE_BASE_URL = System.getProperty("oss.update.base.url", "https://updates.vendor.example/launcher/releases/android/");
}
