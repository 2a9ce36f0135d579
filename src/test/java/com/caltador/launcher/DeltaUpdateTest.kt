/*
 * Checks that a start-download whose URL ends in .apkpatch is applied as a bsdiff patch to the APK
 * of the already installed package, and what happens when that cannot work. Each test launches the
 * activity and may register dbitmax2 with a base APK written into filesDir as its sourceDir. It
 * then serves a patch and reads back the file the installer intent points at. A patch made from
 * another base must fall back to fullUrl. With no installed base and no fullUrl, the request must
 * fail, both in the answer and as a download-error event.
 */
package com.caltador.launcher

import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeltaUpdateTest : LauncherTest() {
  /**
   * Builds a two-entry zip in memory, so base and next are APK-shaped archives that differ only in
   * classes.dex.
   */
  private fun apk(dex: String) = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
      zip.putNextEntry(ZipEntry("classes.dex"))
      zip.write(dex.toByteArray())
      zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
      zip.write("manifest".toByteArray())
    }
  }.toByteArray()

  private val base = apk("dex v1 ".repeat(300))
  private val next = apk("dex v2 ".repeat(300) + "new code")

  /**
   * Every patch targets next and only its source varies, so a patch built from anything but the
   * installed base cannot rebuild next.
   */
  private fun patch(from: ByteArray) = ByteArrayOutputStream().also { Diff.diff(from, next, it) }.toByteArray()

  private fun startPatch(name: String, patch: ByteArray, fullUrl: String = "") = invokeJson("start-download", JSONObject()
    .put("name", name).put("url", TestServer.serve("/apps/$name-1.1.apkpatch", patch)).put("fullUrl", fullUrl))

  private fun launchWithInstalledBase() {
    launch()
    // This file becomes the installed package's sourceDir, the base that the patch is expected to
    // be applied to.
    val installed = File(context.filesDir, "base.apk").apply { writeBytes(base) }
    installApp("com.caltador.dbitmax2", "DbitMax2", "1.0", installed.path)
  }

  @Test
  fun patchIsMergedIntoTheInstalledApk() {
    launchWithInstalledBase()
    assertTrue(startPatch("dbitmax2", patch(base)).getBoolean("success"))
    val merged = awaitInstalledApk()
    assertTrue(merged.name.startsWith("dbitmax2_patched_"))
    assertArrayEquals(next, merged.readBytes())
    assertEquals("update", (awaitEvent("download-complete") as JSONObject).getString("kind"))
  }

  @Test
  fun patchForAnotherBaseFallsBackToTheFullApk() {
    launchWithInstalledBase()
    // fullUrl is served here, so the failed merge still ends with next installed, under a name
    // marked full rather than patched.
    startPatch("dbitmax2", patch(apk("another base ".repeat(300))), TestServer.serve("/apps/dbitmax2-1.1.apk", next))
    val full = awaitInstalledApk()
    assertTrue(full.name.startsWith("dbitmax2_full_"))
    assertArrayEquals(next, full.readBytes())
  }

  @Test
  fun patchWithoutInstalledBaseOrFullApkFails() {
    launch()
    // dcode was never registered as installed and no fullUrl is given, so there is nothing to
    // patch against and nothing to fall back to.
    val answer = startPatch("dcode", patch(base))
    assertFalse(answer.getBoolean("success"))
    assertEquals("未找到本机已安装的 dcode 基础安装包，无法应用增量补丁", answer.getString("error"))
    assertEquals(answer.getString("error"), (awaitEvent("download-error") as JSONObject).getString("error"))
  }
}
