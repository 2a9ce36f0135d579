/*
 * Handles one request from the web layer: it picks a branch by channel name, works on the bridge's
 * shared state, and always answers through bridge.resolveInvoke under the same requestId. Download
 * branches edit the bridge's four maps keyed by task id (downloadJobs, downloadTasks,
 * downloadPayloads, downloadedFiles), then push downloadTasks changes to the page with emitToWeb
 * and emitTasksSnapshot. Preference branches read and write JSON strings in bridge.prefs. App
 * branches turn a display name into a package with resolvePackageName and start system intents on
 * the UI thread. Any exception thrown inside a branch becomes one failed resolve.
 */
package com.caltador.launcher

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds a single request: the channel name, the bridge it acts on, the id to answer under, and
 * positional arguments in which index 0 is usually a string id or a payload object.
 */
internal class AndroidLauncherBridgeRequest(
    private val channel: String,
    private val bridge: AndroidLauncherBridge,
    private val requestId: String,
    private val args: JSONArray
) {
    /**
     * Business failures still resolve with ok=true and a body holding success:false; ok=false is
     * sent only from the catch block. The import-zip branch is the only one that resolves later,
     * from a callback.
     */
    fun invoke() {
        val activity = bridge.activity
        try {
            when (channel) {
                "get-preferences" -> {
                    // Preferences are kept as one JSON string, and a missing key reads as an empty
                    // object.
                    val raw = bridge.prefs.getString("general_preferences", "{}") ?: "{}"
                    // A stored string that does not parse is answered as an empty object instead
                    // of failing the request.
                    val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                    bridge.resolveInvoke(requestId, true, json)
                }
                "set-preferences" -> {
                    // The whole stored object is replaced, not merged, so a call with no argument
                    // stores an empty object.
                    val prefs = args.optJSONObject(0) ?: JSONObject()
                    bridge.prefs.edit().putString("general_preferences", prefs.toString()).apply()
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "check-runtime-update" -> {
                    // Always answers that no runtime update is needed.
                    val json = JSONObject().put("success", true).put("needUpdate", false)
                        .put("message", "无需单独更新运行环境")
                    bridge.resolveInvoke(requestId, true, json)
                }
                "read-local-app-config" -> {
                    val cfg = bridge.buildLocalAppConfig()
                    bridge.resolveInvoke(requestId, true, cfg)
                }
                "read-app-config" -> {
                    // Gives the same local config as read-local-app-config.
                    val cfg = bridge.buildLocalAppConfig()
                    bridge.resolveInvoke(requestId, true, cfg)
                }
                "start-download" -> {
                    // The result of startApkDownload is passed to the page unchanged.
                    val payload = args.optJSONObject(0) ?: JSONObject()
                    val json = bridge.startApkDownload(payload)
                    bridge.resolveInvoke(requestId, true, json)
                }
                "cancel-download", "pause-download" -> {
                    // A missing argument gives an empty task id, so every removal does nothing,
                    // yet a snapshot and success are still sent.
                    val taskId = args.optString(0, "")
                    // The job is removed and cancelled before its file is deleted. Pause also
                    // discards the file, so resume-download starts again from the saved payload.
                    bridge.downloadJobs.remove(taskId)?.cancel()
                    bridge.downloadedFiles.remove(taskId)?.delete()
                    // The task object is changed in place, so downloadTasks and later snapshots
                    // show the new status without putting it back.
                    val existing = bridge.downloadTasks[taskId]
                    if (existing != null) {
                        val nextStatus = if (channel == "pause-download") "paused" else "cancelled"
                        existing.put("status", nextStatus)
                        existing.put("state", nextStatus)
                        existing.put("speed", 0L)
                        existing.put("updatedAt", System.currentTimeMillis())
                        // Ends the foreground download notification with a false result, naming
                        // the task or a default label.
                        DownloadForegroundService.complete(activity, existing.optString("name", "下载任务"), false)
                        // The specific paused or cancelled event is sent first, then the generic
                        // task update with the same object.
                        bridge.emitToWeb(
                            if (channel == "pause-download") "download-paused" else "download-cancelled",
                            existing
                        )
                        bridge.emitToWeb("download-task-updated", existing)
                    }
                    bridge.emitTasksSnapshot()
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "resume-download" -> {
                    val taskId = args.optString(0, "")
                    // 原生：取消当前 job + 用缓存 payload 重新 startApkDownload
                    val savedPayload = bridge.downloadPayloads.remove(taskId)
                    bridge.downloadJobs.remove(taskId)?.cancel()
                    bridge.downloadTasks.remove(taskId)
                    bridge.downloadedFiles.remove(taskId)?.delete()
                    bridge.emitToWeb("download-task-removed", JSONObject().put("id", taskId).put("taskId", taskId))
                    bridge.emitTasksSnapshot()
                    // After remove-download-task the payload is gone, so a resume then reports
                    // success:false.
                    if (savedPayload != null) {
                        val json = bridge.startApkDownload(savedPayload)
                        bridge.resolveInvoke(requestId, true, json)
                    } else {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false)
                                .put("error", "未找到原下载参数，请返回应用页面重新点击下载")
                        )
                    }
                }
                "remove-download-task" -> {
                    val taskId = args.optString(0, "")
                    bridge.downloadJobs.remove(taskId)?.cancel()
                    // Clears the task from all four maps, unlike cancel and pause, which keep the
                    // task entry and its payload.
                    bridge.downloadTasks.remove(taskId)
                    bridge.downloadPayloads.remove(taskId)
                    bridge.downloadedFiles.remove(taskId)?.delete()
                    bridge.emitToWeb("download-task-removed", JSONObject().put("id", taskId).put("taskId", taskId))
                    bridge.emitTasksSnapshot()
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "apply-ready-download" -> {
                    val taskId = args.optString(0, "")
                    // 原生：若安装包已存在，触发安装
                    val file = bridge.downloadedFiles[taskId]
                    if (file != null && file.exists()) {
                        AndroidOssUpdater.installApkFile(activity, file)
                        bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                    } else {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false).put("error", "安装包不存在")
                        )
                    }
                }
                "get-download-tasks" -> {
                    val tasks = JSONArray()
                    // The reply shares the same task objects that are stored in downloadTasks.
                    bridge.downloadTasks.values.forEach { tasks.put(it) }
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true).put("tasks", tasks))
                }
                "set-download-limit" -> {
                    // Only a number or an object with bytesPerSecond is read, and negatives become
                    // 0. Examples: 2048 gives 2048, -5 gives 0, {"bytesPerSecond":1024} gives
                    // 1024, 1.9 gives 1. The string "1024" gives 0 because opt returns a String,
                    // not a Number.
                    val limit = when (val p = args.opt(0)) {
                        is Number -> p.toLong().coerceAtLeast(0L)
                        is JSONObject -> p.optLong("bytesPerSecond", 0L).coerceAtLeast(0L)
                        else -> 0L
                    }
                    // The reply echoes the value as stored.
                    bridge.speedLimitBytesPerSec = limit
                    bridge.resolveInvoke(
                        requestId, true,
                        JSONObject().put("success", true).put("bytesPerSecond", bridge.speedLimitBytesPerSec)
                    )
                }
                "get-download-limit" -> {
                    val limit = bridge.speedLimitBytesPerSec
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true).put("bytesPerSecond", limit))
                }

                "import-zip" -> {
                    // 让用户选择本地 APK 并交给系统安装器
                    activity.pickLocalApk { apkFile ->
                        if (apkFile != null) {
                            // Runs in the picker callback after invoke has returned. A null file
                            // means the pick was dropped and is answered with canceled:true and no
                            // success key.
                            AndroidOssUpdater.installApkFile(activity, apkFile)
                            bridge.resolveInvoke(
                                requestId, true,
                                JSONObject().put("success", true).put("installerLaunched", true)
                            )
                        } else {
                            bridge.resolveInvoke(requestId, true, JSONObject().put("canceled", true))
                        }
                    }
                }
                "export-zip" -> {
                    // Export is always reported as unsupported.
                    bridge.resolveInvoke(
                        requestId, true,
                        JSONObject().put("success", false).put("error", "当前暂不支持导出离线包")
                    )
                }
                "export-all-zip" -> {
                    bridge.resolveInvoke(
                        requestId, true,
                        JSONObject().put("success", false).put("error", "当前暂不支持导出离线包")
                    )
                }
                "uninstall-app" -> {
                    // The name comes from a string argument, or from an object's "name", falling
                    // back to "appName".
                    val appName = when (val p = args.opt(0)) {
                        is String -> p
                        is JSONObject -> p.optString("name", p.optString("appName", ""))
                        else -> ""
                    }
                    val pkg = bridge.resolvePackageName(appName)
                    // The package must resolve and also report an installed version, so a bound
                    // but uninstalled package counts as not installed.
                    if (!pkg.isNullOrBlank() && bridge.getInstalledVersion(pkg) != null) {
                        // Success is sent once the system uninstall screen is launched, not once
                        // the app is actually removed.
                        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                        activity.launchPackageAction(intent)
                        bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                    } else {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false).put("error", "未检测到已安装的 $appName")
                        )
                    }
                }
                "launch-app" -> {
                    // The first argument is either the app name or an object holding the name and
                    // the options.
                    val arg = args.opt(0)
                    val appName = when (arg) {
                        is String -> arg
                        is JSONObject -> arg.optString("name", arg.optString("appName", ""))
                        else -> ""
                    }
                    // An object first argument also serves as the options; otherwise the options
                    // are read from the second argument.
                    val options = if (arg is JSONObject) arg else args.optJSONObject(1)
                    val pkg = bridge.resolvePackageName(appName)
                    if (pkg.isNullOrBlank()) {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false)
                                .put("error", "暂未找到 $appName，请先确认是否已安装")
                        )
                        return
                    }
                    // A null launch intent is reported as not installed, with the package shown in
                    // the message.
                    val launchIntent = bridge.resolveLaunchIntent(pkg)
                    if (launchIntent == null) {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false).put("error", "未检测到已安装的 $appName ($pkg)")
                        )
                        return
                    }
                    // 未传入登录信息时回退到已保存的登录数据
                    val rawLoginInfo = options?.optJSONObject("loginInfo") ?: runCatching {
                        // Used only when the options carry no loginInfo. It reads savedLoginData
                        // from the stored preferences, and a parse failure gives null.
                        JSONObject(bridge.prefs.getString("general_preferences", "{}") ?: "{}")
                            .optJSONObject("savedLoginData")
                    }.getOrNull()
                    // When this gives null, no login extra is attached.
                    val normalizedLogin = bridge.normalizeLoginInfoForChildApp(rawLoginInfo)
                    // This flag is set on every launch, with or without login data.
                    launchIntent.putExtra("from_launcher", true)
                    if (normalizedLogin != null) {
                        launchIntent.putExtra("dbit_login_info", normalizedLogin.toString())
                    }
                    // NEW_TASK allows the start from this context. CLEAR_TOP with SINGLE_TOP
                    // reuses a running instance of the target activity and clears what sits above
                    // it.
                    launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    // The start is posted to the UI thread, and success is resolved at once
                    // without waiting for the launch.
                    activity.runOnUiThread { activity.startActivity(launchIntent) }
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "stop-app" -> {
                    bridge.resolveInvoke(
                        requestId, true,
                        JSONObject().put("success", false).put("error", "请在最近任务中关闭或切换应用")
                    )
                }
                "check-app-running" -> {
                    // Always reports the app as not running.
                    bridge.resolveInvoke(requestId, true, JSONObject().put("running", false))
                }
                "show-app-in-folder" -> {
                    // Returns the same fixed failure message as stop-app.
                    bridge.resolveInvoke(
                        requestId, true,
                        JSONObject().put("success", false).put("error", "请在最近任务中关闭或切换应用")
                    )
                }
                "get-ui-preferences" -> {
                    val prefs = bridge.readUiPreferences()
                    bridge.resolveInvoke(requestId, true, prefs)
                }
                "set-ui-preferences" -> {
                    val prefs = args.optJSONObject(0) ?: JSONObject()
                    // saveUiPreferences both stores the object and supplies the reply.
                    bridge.resolveInvoke(requestId, true, bridge.saveUiPreferences(prefs))
                }
                "get-dlmApps-path" -> {
                    // All three path channels answer with the app's private files directory.
                    bridge.resolveInvoke(requestId, true, activity.filesDir.absolutePath)
                }
                "get-app-data-path" -> {
                    bridge.resolveInvoke(requestId, true, activity.filesDir.absolutePath)
                }
                "get-launcher-download-path" -> {
                    bridge.resolveInvoke(requestId, true, activity.filesDir.absolutePath)
                }
                "get-launcher-update-state" -> {
                    // Answers with whatever state object the updater reports.
                    bridge.resolveInvoke(requestId, true, bridge.updater.getStateJson())
                }
                "android-device-info" -> {
                    // Per-app install permission exists only from API 26; older versions are
                    // reported as allowed.
                    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                    val customMapJson = bridge.prefs.getString("custom_package_map", "{}") ?: "{}"
                    val info = JSONObject().apply {
                        // The version fields are fixed literals, not read from the installed
                        // package.
                        put("versionName", "1.0.36")
                        put("versionCode", 10036)
                        put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                        put("androidVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                        put("canInstallPackages", canInstall)
                        put("cacheSizeBytes", bridge.computeCacheSizeBytes())
                        // A corrupt stored package map is sent as an empty object.
                        put("customPackageMap", runCatching { JSONObject(customMapJson) }.getOrDefault(JSONObject()))
                    }
                    bridge.resolveInvoke(requestId, true, info)
                }
                "android-bind-package" -> {
                    val payload = args.optJSONObject(0) ?: JSONObject()
                    // Both values are trimmed, so names or packages made only of spaces count as
                    // empty.
                    val appName = payload.optString("appName", "").trim()
                    val packageName = payload.optString("packageName", "").trim()
                    if (appName.isEmpty()) {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false).put("error", "应用名称无效")
                        )
                        return
                    }
                    // A corrupt stored map starts over as empty, which drops every earlier binding
                    // once it is saved again.
                    val customMapJson = bridge.prefs.getString("custom_package_map", "{}") ?: "{}"
                    val customMap = runCatching { JSONObject(customMapJson) }.getOrDefault(JSONObject())
                    // 空包名表示解除绑定
                    if (packageName.isEmpty()) {
                        // Each binding is kept under the given name and under its lowercase form.
                        // For example, "Foo" writes the keys "Foo" and "foo", and unbinding
                        // removes both.
                        customMap.remove(appName)
                        customMap.remove(appName.lowercase(Locale.ROOT))
                    } else {
                        customMap.put(appName, packageName)
                        customMap.put(appName.lowercase(Locale.ROOT), packageName)
                    }
                    // The whole map is written back as one string.
                    bridge.prefs.edit().putString("custom_package_map", customMap.toString()).apply()
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "android-list-installed-apps" -> {
                    val apps = bridge.listInstalledThirdPartyApps()
                    bridge.resolveInvoke(requestId, true, apps)
                }
                "android-open-app-settings" -> {
                    // Unlike uninstall and launch, an object argument is read only through "name",
                    // with no "appName" fallback.
                    val appName = when (val p = args.opt(0)) {
                        is String -> p
                        is JSONObject -> p.optString("name", "")
                        else -> ""
                    }
                    val pkg = bridge.resolvePackageName(appName)
                    if (pkg.isNullOrBlank()) {
                        bridge.resolveInvoke(
                            requestId, true,
                            JSONObject().put("success", false).put("error", "未找到对应的应用包名")
                        )
                        return
                    }
                    // The system details page for the package is opened from the UI thread, and
                    // success is sent without waiting.
                    activity.runOnUiThread {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    }
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "android-open-install-permission" -> {
                    // Below API 26 nothing is opened, yet success is still returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.runOnUiThread {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                        }
                    }
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
                "android-clear-cache" -> {
                    // The count of bytes freed by clearCacheDirs is sent back as freedBytes.
                    val freed = bridge.clearCacheDirs()
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true).put("freedBytes", freed))
                }
                else -> {
                    // Unknown channels are answered with success so the page does not wait
                    // forever.
                    bridge.resolveInvoke(requestId, true, JSONObject().put("success", true))
                }
            }
        } catch (e: Exception) {
            // The exception message goes to the page, with a generic fallback when it has none.
            bridge.resolveInvoke(requestId, false, e.message ?: "操作失败")
        }
    }

}
