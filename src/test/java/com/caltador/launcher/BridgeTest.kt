/*
 * Robolectric tests that drive the launcher bridge end to end through LauncherTest helpers. invoke
 * returns a pair of the ok flag and the reply body, and invokeJson reads that body as an object.
 * request and answer split a call that resolves later, while nextStarted, events and await inspect
 * started activities and emitted events. Each test calls launch first, then checks replies, stored
 * preferences, started intents and files on disk.
 */
package com.caltador.launcher

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeTest : LauncherTest() {

  @Test
  fun textZoomHardwareProfileAndWindowControl() {
    launch()
    // Zoom is expected to be held between 85 and 130: 150 gives 130 here, and 40 gives 85 below.
    bridge.setTextZoom(150)
    assertEquals(130, webView.settings.textZoom)
    webView.settings.textZoom = 100
    // After the zoom is reset to 100, a pause and resume must reapply the stored 130, and so must
    // the configuration change below.
    controller.pause().resume()
    assertEquals(130, webView.settings.textZoom)
    webView.settings.textZoom = 100
    controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    assertEquals(130, webView.settings.textZoom)
    bridge.setTextZoom(40)
    assertEquals(85, webView.settings.textZoom)

    val hardware = JSONObject(bridge.getHardwareProfile())
    // The profile is expected to report the API level the test runs at, 35.
    assertEquals(35, hardware.getInt("sdkInt"))
    assertTrue(hardware.getInt("cpuCores") > 0)

    // window-close only moves the task to the back, and window-quit is what finishes the activity.
    bridge.sendMessage("window-close", "[]")
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
    bridge.sendMessage("window-quit", "[]")
    assertTrue(activity.isFinishing)
  }

  @Test
  fun preferencesAreKeptAndUiPreferencesMerged() {
    launch()
    invoke("set-preferences", JSONObject("""{"volume":3,"savedLoginData":{"token":"t"}}"""))
    assertEquals("t", invokeJson("get-preferences").getJSONObject("savedLoginData").getString("token"))
    // Logout is expected to drop savedLoginData while keeping the other general preferences, such
    // as volume.
    bridge.sendMessage("auth-logout", "[]")
    val general = invokeJson("get-preferences")
    assertFalse(general.has("savedLoginData"))
    assertEquals(3, general.getInt("volume"))

    val defaults = invokeJson("get-ui-preferences")
    assertEquals("new", defaults.getString("uiDefaultVersion"))
    assertEquals("blue", defaults.getJSONObject("glassSettings").getString("theme"))
    // Saving only the theme inside glassSettings must keep the default motion flag, so nested
    // settings are merged rather than replaced.
    invoke("set-ui-preferences", JSONObject("""{"uiDefaultVersion":"old","glassSettings":{"theme":"dark"}}"""))
    val glass = invokeJson("get-ui-preferences").getJSONObject("glassSettings")
    assertEquals("dark", glass.getString("theme"))
    assertTrue(glass.getBoolean("motion"))
    assertEquals("old", bridge.getDefaultUiVersion())
    // save-ui-preferences is checked as a second channel that also changes the default UI version.
    invoke("save-ui-preferences", JSONObject().put("uiDefaultVersion", "new"))
    assertEquals("new", bridge.getDefaultUiVersion())
  }

  @Test
  fun catalogueListsKnownAndBoundInstalledApps() {
    launch()
    installApp("com.caltador.dcode", "Dcode", "2.3.0")
    installApp("org.example.zeta", "Zeta")
    installApp("org.example.alpha", "Alpha")
    // Dcode is expected with id 4, its installed version and a package: url. Mixly is not
    // installed, so it is left out of the config.
    val dcode = invokeJson("get-local-app-config").getJSONObject("Dcode")
    assertEquals(4, dcode.getInt("id"))
    assertEquals("2.3.0", dcode.getString("version"))
    assertEquals("package:com.caltador.dcode", dcode.getString("url"))
    assertFalse(invokeJson("read-local-app-config").has("Mixly"))

    // Binding stores both Zeta and zeta, so the lowercase key shows up in the config and in
    // customPackageMap. Binding again with an empty package removes it.
    invoke("android-bind-package", JSONObject().put("appName", "Zeta").put("packageName", "org.example.zeta"))
    val bound = invokeJson("read-app-config")
    assertEquals("org.example.zeta", bound.getJSONObject("Zeta").getString("packageName"))
    assertTrue(bound.has("zeta"))
    assertEquals("org.example.zeta", invokeJson("android-device-info").getJSONObject("customPackageMap").getString("zeta"))
    invoke("android-bind-package", JSONObject().put("appName", "Zeta").put("packageName", ""))
    assertFalse(invokeJson("get-local-app-config").has("zeta"))
    // A name made only of spaces is trimmed to empty and rejected.
    val blank = invokeJson("android-bind-package", JSONObject().put("appName", "  ").put("packageName", "x"))
    assertEquals("应用名称无效", blank.getString("error"))

    val apps = invoke("android-list-installed-apps").second as JSONArray
    val labels = (0 until apps.length()).map { apps.getJSONObject(it).getString("label") }
    // Installed apps are expected sorted by label, and get-installed-apps must return the same
    // list.
    assertEquals(listOf("Alpha", "Dcode", "Zeta"), labels)
    assertEquals(apps.toString(), invoke("get-installed-apps").second.toString())
  }

  @Test
  fun childAppsAreLaunchedWithLoginAndManaged() {
    launch()
    installApp("com.caltador.dcode", "Dcode")
    // commit writes the saved login synchronously, so launch-app can read it as the fallback when
    // no loginInfo is passed.
    prefs.edit().putString("general_preferences", """{"savedLoginData":{"data":{"token":"saved"}}}""").commit()
    assertTrue(invokeJson("launch-app", "dcode").getBoolean("success"))
    val saved = nextStarted()!!
    assertEquals("com.caltador.dcode", saved.component!!.packageName)
    assertTrue(saved.getBooleanExtra("from_launcher", false))
    assertEquals("saved", JSONObject(saved.getStringExtra("dbit_login_info")!!).getString("token"))
    invoke("launch-app", JSONObject("""{"name":"Dcode","loginInfo":{"data":{"token":"t"},"user":"u"}}"""))
    // The login is flattened: the fields under data move to the top level beside the other fields,
    // and data itself is dropped.
    assertEquals("""{"token":"t","user":"u"}""", nextStarted()!!.getStringExtra("dbit_login_info"))

    // The two errors tell apart a name with no package from a known package that has no launch
    // intent.
    assertEquals("暂未找到 nope，请先确认是否已安装", invokeJson("launch-app", "nope").getString("error"))
    assertEquals("未检测到已安装的 mixly (com.caltador.mixly)", invokeJson("launch-app", "mixly").getString("error"))

    invoke("android-open-app-settings", "dcode")
    val settings = nextStarted()!!
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
    assertEquals("package:com.caltador.dcode", settings.dataString)

    // The object form relies on the appName fallback. The uninstall screen is started for a
    // result, and that result must raise one android-app-resumed event.
    assertTrue(invokeJson("uninstall-app", JSONObject().put("appName", "dcode")).getBoolean("success"))
    val uninstall = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_DELETE, uninstall.action)
    assertEquals("package:com.caltador.dcode", uninstall.dataString)
    shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null)
    assertEquals(1, events("android-app-resumed").size)
    assertFalse(invokeJson("uninstall-app", "mixly").getBoolean("success"))

    assertFalse(invokeJson("check-app-running", "dcode").getBoolean("running"))
    assertEquals("请在最近任务中关闭或切换应用", invokeJson("stop-app", "dcode").getString("error"))
  }

  @Test
  fun offlineImportCopiesThePickedApkAndInstallsIt() {
    launch()
    // Waits until an ACTION_OPEN_DOCUMENT picker has been started for a result.
    fun picker() = await("picker") { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_OPEN_DOCUMENT } }
    // import-zip stays unanswered until the picker returns, so the reply is read with answer after
    // the result is delivered.
    val picked = request("import-zip")
    val picker = picker()
    val uri = Uri.parse("content://com.android.externalstorage.documents/document/offline.apk")
    shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("offline".toByteArray()))
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    assertTrue((answer(picked).second as JSONObject).getBoolean("installerLaunched"))
    // The picked content is expected to be copied byte for byte into an imports folder before the
    // installer runs.
    val apk = awaitInstalledApk()
    assertEquals("imports", apk.parentFile!!.name)
    assertArrayEquals("offline".toByteArray(), apk.readBytes())

    val cancelled = request("import-zip")
    // A cancelled pick is answered with canceled:true.
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null)
    assertTrue((answer(cancelled).second as JSONObject).getBoolean("canceled"))
    assertEquals("当前暂不支持导出离线包", invokeJson("export-all-zip").getString("error"))
  }

  @Test
  fun cacheSizeCountsAndClearingFreesTheDownloadFolders() {
    launch()
    fun put(path: String, size: Int) = File(activity.cacheDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
    put("downloads/a.apk", 100)
    put("updates/1.0.40.apk", 20)
    put("imports/b.apk", 3)
    val other = put("webview/kept.bin", 50)
    // Only the downloads, updates and imports folders count: 100 + 20 + 3 = 123. The 50-byte
    // webview file is excluded and survives clearing.
    assertEquals(123L, (invoke("get-cache-size").second as Number).toLong())
    assertEquals(123L, (invoke("clear-cache").second as Number).toLong())
    assertEquals(0L, (invoke("get-cache-size").second as Number).toLong())
    put("imports/c.apk", 7)
    // android-clear-cache reports as freedBytes the 7 bytes written after the earlier clear.
    assertEquals(7L, invokeJson("android-clear-cache").getLong("freedBytes"))
    assertTrue(other.exists())
  }

  @Test
  fun installPermissionRuntimeAndFixedChannels() {
    launch()
    // With install permission denied, opening it must start the unknown-sources settings for this
    // package, and device info must report false.
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    invoke("android-open-install-permission")
    val settings = nextStarted()!!
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
    assertEquals("package:com.caltador.launcher", settings.dataString)
    assertFalse(invokeJson("android-device-info").getBoolean("canInstallPackages"))

    // When a download completes while installs are not allowed, the same settings screen is
    // expected to open again.
    invoke("start-download", JSONObject().put("name", "Dcode").put("url", TestServer.serve("/apps/Dcode.apk", ByteArray(10))))
    awaitEvent("download-complete")
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", await("settings") { nextStarted() }.action)

    assertFalse(invokeJson("check-runtime-update").getBoolean("needUpdate"))
    assertEquals(activity.filesDir.absolutePath, invoke("get-launcher-download-path").second)
    // An unknown channel still answers ok with success:true.
    assertEquals(true to JSONObject().put("success", true).toString(), invoke("no-such-channel").let { it.first to it.second.toString() })
  }
}
