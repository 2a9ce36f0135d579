/*
 * Checks the launcher self-update flow over the bridge. Manifests served under /launcher/releases
 * are read and compared by version. A newer APK is downloaded, its SHA-256 is checked, and it is
 * handed to the installer. check() clears the recorded scripts first, so it only sees the outcome
 * event of that one check.
 */
package com.caltador.launcher

import java.security.MessageDigest
import java.util.HexFormat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherUpdateTest : LauncherTest() {
  private val apk = "launcher 1.0.40".toByteArray()
  private val releases = "/launcher/releases"

  /**
   * url is relative, launcher-<version>.apk, and the tests serve the APK beside the manifest;
   * sha256 defaults to empty.
   */
  private fun manifest(path: String, version: String, sha256: String = "") = TestServer.serve(path,
    JSONObject().put("version", version).put("url", "launcher-$version.apk").put("sha256", sha256).toString().toByteArray())

  private fun check(): String {
    RecordingWebView.scripts.clear()
    bridge.sendMessage("update-check", "[]")
    return await("update check") { listOf("update-available", "update-not-available").firstOrNull { events(it).isNotEmpty() } }
  }

  private fun state() = invokeJson("get-launcher-update-state")

  @Test
  fun newerVersionIsOfferedDownloadedCheckedAndInstalled() {
    TestServer.serve("$releases/android/launcher-1.0.40.apk", apk)
    // The hex SHA-256 of the served bytes, so the digest check after download passes.
    manifest("$releases/android/latest.json", "1.0.40", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
    launch()
    assertEquals("update-available", check())
    assertEquals("1.0.40", state().getString("version"))
    assertTrue(state().getBoolean("promptPending"))
    bridge.sendMessage("update-prompt-dismissed", "[]")
    assertFalse(state().getBoolean("promptPending"))

    bridge.sendMessage("update-download-now", "[]")
    awaitEvent("update-downloaded")
    assertArrayEquals(apk, awaitInstalledApk().readBytes())
    assertTrue(state().getBoolean("downloaded"))
    bridge.sendMessage("update-quit-and-install", "[]")
    // Installing is expected to hand the installer a second copy, named only after the version.
    assertEquals("1.0.40.apk", awaitInstalledApk().name)
  }

  @Test
  fun downloadWhoseDigestDiffersIsAnError() {
    TestServer.serve("$releases/android/launcher-1.0.40.apk", apk)
    // A digest that differs from the served APK's, so the download must end in update-error.
    manifest("$releases/android/latest.json", "1.0.40", "00".repeat(32))
    launch()
    check()
    bridge.sendMessage("update-download-now", "[]")
    awaitEvent("update-error")
    assertFalse(state().getBoolean("downloaded"))
    // No installer intent may be started after a failed digest check.
    assertEquals(null, nextStarted())
  }

  @Test
  fun manifestsAreReadFromBothAddressesAndComparedByVersion() {
    launch()
    assertEquals("update-not-available", check())
    // With only the latest-android.json address served, the check must find that manifest and
    // offer 1.0.37.
    manifest("$releases/latest-android.json", "1.0.37")
    assertEquals("update-available", check())
    // Once android/latest.json with 1.0.36 is also served, the check must report no update and
    // clear available.
    manifest("$releases/android/latest.json", "1.0.36")
    assertEquals("update-not-available", check())
    assertFalse(state().getBoolean("available"))
  }
}
