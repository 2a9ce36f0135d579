/*
 * Exercises the bridge's download channels against TestServer. It covers starting a download, the
 * errors reported for a missing URL, a non-APK link and an HTTP failure, and the bytes-per-second
 * limit. It also covers the pause, resume, apply, remove and cancel lifecycle of tasks, and the
 * foreground service notification. Each test launches MainActivity and drives it through invoke or
 * sendMessage. Instead of fixed sleeps it waits for emitted events or for the installer intent.
 */
package com.caltador.launcher

import android.app.Application
import android.app.Notification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadTest : LauncherTest() {
  /**
   * The byte values wrap through 0..127 and -128..-1, so a truncated or reordered copy fails the
   * byte-for-byte comparisons, and the size check expects exactly 8192.
   */
  private val apk = ByteArray(8192) { it.toByte() }

  private fun download(name: String, url: String) = invokeJson("start-download", JSONObject().put("name", name).put("url", url))

  private fun tasks() = invokeJson("get-download-tasks").getJSONArray("tasks")

  @Test
  fun apkIsDownloadedIntoTheCacheAndHandedToTheInstaller() {
    launch()
    val answer = download("Dcode", TestServer.serve("/apps/Dcode.apk", apk))
    assertTrue(answer.getBoolean("success"))
    val created = awaitEvent("download-task-created") as JSONObject
    assertEquals(answer.getString("taskId"), created.getString("id"))
    assertEquals("install", created.getString("kind"))
    val done = awaitEvent("download-complete") as JSONObject
    assertEquals(8192L, done.getLong("totalBytes"))
    val installed = awaitInstalledApk()
    // The download must land in cacheDir/downloads/<name>.apk, the path rebuilt from the installer
    // intent's content URI.
    assertEquals(java.io.File(activity.cacheDir, "downloads/Dcode.apk"), installed)
    assertArrayEquals(apk, installed.readBytes())
  }

  @Test
  fun downloadErrorsAreReported() {
    launch()
    assertEquals("缺少下载地址", download("Dcode", "").getString("error"))
    // sendMessage returns no answer, so this missing-URL error is only visible as a download-error
    // event, matched by name so that an event from the earlier Dcode attempt is not taken instead.
    bridge.sendMessage("start-download", JSONArray().put(JSONObject().put("name", "Mixly")).toString())
    assertEquals("缺少下载地址", (awaitEvent("download-error") { (it as JSONObject).getString("name") == "Mixly" } as JSONObject).getString("error"))
    // The .zip path is never served; the expected error comes back in the immediate answer rather
    // than as a later event.
    val zip = download("Dcode", TestServer.url("/apps/Dcode.zip"))
    assertEquals("Dcode 暂未提供可用安装包，可通过「离线应用」导入本地安装包安装", zip.getString("error"))

    // This start succeeds because the link names an .apk; the 404 from TestServer only shows up
    // afterwards, as a download-error event and a failed task status.
    assertTrue(download("DBitv", TestServer.url("/apps/missing.apk")).getBoolean("success"))
    val failed = awaitEvent("download-error") { (it as JSONObject).getString("name") == "DBitv" } as JSONObject
    assertEquals("下载失败 (HTTP 404)", failed.getString("error"))
    assertEquals("failed", tasks().getJSONObject(0).getString("status"))
  }

  @Test
  fun speedLimitHoldsTheDownloadToIt() {
    launch()
    // 8192 bytes at 4096 bytes per second take about two seconds, so the 1800 ms lower bound below
    // shows that the limit was applied.
    assertEquals(4096L, invokeJson("set-download-limit", JSONObject().put("bytesPerSecond", 4096)).getLong("bytesPerSecond"))
    assertEquals(4096L, invokeJson("get-download-limit").getLong("bytesPerSecond"))
    val started = System.currentTimeMillis()
    download("Dcode", TestServer.serve("/apps/Dcode.apk", apk))
    awaitEvent("download-complete")
    assertTrue(System.currentTimeMillis() - started >= 1800)
    // A string argument instead of an object is expected to leave the limit at 0, which the
    // lifecycle test uses as no limit.
    assertEquals(0L, invokeJson("set-download-limit", "1024").getLong("bytesPerSecond"))
  }

  @Test
  fun tasksArePausedResumedAppliedCancelledAndRemoved() {
    launch()
    val url = TestServer.serve("/apps/Mixly.apk", apk)
    // A limit of 1 byte per second keeps the task running long enough to pause or cancel it before
    // it can finish.
    invoke("set-download-limit", 1)
    val first = download("Mixly", url).getString("taskId")
    invoke("pause-download", first)
    assertEquals("paused", (awaitEvent("download-paused") as JSONObject).getString("status"))
    val snapshot = (events("download-tasks-snapshot").last() as JSONObject).getJSONArray("tasks")
    assertEquals("paused", snapshot.getJSONObject(0).getString("state"))

    invoke("set-download-limit", 0)
    // Resuming is expected to create a task with a new id, remove the paused one with a
    // download-task-removed event and never report completion under the old id.
    val resumed = invokeJson("resume-download", first).getString("taskId")
    assertEquals(first, (awaitEvent("download-task-removed") as JSONObject).getString("taskId"))
    awaitEvent("download-complete") { (it as JSONObject).getString("id") == resumed }
    assertArrayEquals(apk, awaitInstalledApk().readBytes())
    // apply-ready-download hands the finished file to the installer again, so a second installer
    // intent with the same bytes is awaited.
    assertTrue(invokeJson("apply-ready-download", resumed).getBoolean("success"))
    assertArrayEquals(apk, awaitInstalledApk().readBytes())
    assertFalse(events("download-complete").any { (it as JSONObject).getString("id") == first })

    invoke("remove-download-task", resumed)
    assertEquals(0, tasks().length())
    // After removal, both the downloaded file and the saved download parameters are gone, so
    // neither apply nor resume can succeed for that id.
    assertEquals("安装包不存在", invokeJson("apply-ready-download", resumed).getString("error"))
    assertEquals("未找到原下载参数，请返回应用页面重新点击下载", invokeJson("resume-download", resumed).getString("error"))

    invoke("set-download-limit", 1)
    val third = download("Mixly", url).getString("taskId")
    invoke("cancel-download", third)
    assertEquals("cancelled", (awaitEvent("download-cancelled") as JSONObject).getString("status"))
    assertEquals("cancelled", tasks().getJSONObject(0).getString("status"))
  }

  @Test
  fun downloadNotificationShowsProgressThenTheResult() {
    launch()
    download("Dcode", TestServer.serve("/apps/Dcode.apk", apk))
    awaitEvent("download-complete")
    val application = context as Application
    // Drains every service start recorded on the application; the first must target
    // DownloadForegroundService and the last is used below as the completion update.
    val starts = generateSequence { shadowOf(application).nextStartedService }.toList()
    assertEquals(DownloadForegroundService::class.java.name, starts.first().component!!.className)

    // Running the service on the first intent with startId 1 must post an ongoing progress
    // notification that starts at 0.
    val controller = Robolectric.buildService(DownloadForegroundService::class.java, starts.first()).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    val progress = service.lastForegroundNotification
    assertEquals("正在下载 Dcode", progress.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(0, progress.extras.getInt(Notification.EXTRA_PROGRESS))
    assertTrue(progress.flags and Notification.FLAG_ONGOING_EVENT != 0)

    // Delivering the last recorded intent as startId 2 must change the notification text, leave
    // the foreground state and stop the service itself.
    controller.get().onStartCommand(starts.last(), 0, 2)
    assertEquals("下载完成", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(service.isForegroundStopped)
    assertTrue(service.isStoppedBySelf)
  }
}
