/*
 * Builds outFile by applying the patch to the whole base APK in memory, then reads every zip entry
 * back and checks its CRC32, reporting progress 0, then 50, then up to 100.
 */
package com.caltador.launcher

import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipFile

/**
 * 增量更新：把 bsdiff（BSDIFF40）补丁合入本机已安装的基础 APK，写出新版 APK。
 * 合成结果须能作为完整 zip 读回且每个条目的 CRC 相符，否则抛出异常，由调用方降级下载完整包。
 */
object ApkDeltaPatcher {

  fun applyPatch(baseApk: File, patchFile: File, outFile: File, onProgress: (Int) -> Unit) {
    onProgress(0)
    outFile.outputStream().use { output ->
      Patch.patch(baseApk.readBytes(), patchFile.readBytes(), output)
    }
    onProgress(50)
    ZipFile(outFile).use { zip ->
      val entries = zip.entries().toList()
      entries.forEachIndexed { index, entry ->
        val crc = CheckedInputStream(zip.getInputStream(entry), CRC32()).use { it.readBytes(); it.checksum.value }
        if (crc != entry.crc) throw IOException("合成的安装包校验失败：${entry.name}")
        // The second half is split by entry count with integer division: for example, 4 entries
        // report 62, 75, 87 and 100.
        onProgress(50 + (index + 1) * 50 / entries.size)
      }
    }
  }
}
