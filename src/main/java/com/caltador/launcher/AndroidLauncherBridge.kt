/*
 * Connects a WebView front end to native launcher features: it looks up installed companion apps
 * and their launch intents, keeps UI preferences and cache directories, and downloads and installs
 * APKs. JavaScript calls the @JavascriptInterface methods, either fire-and-forget through
 * sendMessage or request/response through invoke. invoke runs work on Dispatchers.IO and answers
 * through resolveInvoke, while asynchronous events go out through emitToWeb. Both calls build a
 * JavaScript call and run it on the UI thread. Download tasks are JSONObjects held in the shared
 * concurrent maps, keyed by task id, and the download coroutine changes each task in place and
 * re-emits it to the page after each change.
 */
package com.caltador.launcher

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the bridge state for one WebView. Every value sent to the page goes through encodeJs, so
 * each payload reaches JavaScript as a string literal rather than a raw object.
 */
class AndroidLauncherBridge(
  internal val activity: MainActivity,
  private val webView: WebView,
  private val scope: CoroutineScope,
) {
  @Volatile
  internal var speedLimitBytesPerSec: Long = 0L

  /**
   * Private preferences store shared by the custom package map, UI preferences and general
   * preferences, each kept as a JSON string under its own key.
   */
  internal val prefs = activity.getSharedPreferences("zhiyuan_launcher_prefs", Context.MODE_PRIVATE)
  /**
   * Live task objects keyed by taskId; the download coroutine changes these same objects in place,
   * and emitTasksSnapshot reports every entry still in the map.
   */
  internal val downloadTasks = ConcurrentHashMap<String, JSONObject>()
  /**
   * A separate copy of each start-download payload, made by reparsing its text, so later changes
   * to the caller's object do not reach it.
   */
  internal val downloadPayloads = ConcurrentHashMap<String, JSONObject>()
  internal val downloadJobs = ConcurrentHashMap<String, Job>()
  /**
   * The APK chosen for install per task: the downloaded file, the patched result, or the full
   * fallback file.
   */
  internal val downloadedFiles = ConcurrentHashMap<String, File>()

  /**
   * Update events from the OSS updater go straight to the page through emitToWeb.
   */
  val updater = AndroidOssUpdater(activity, scope) { channel, payload ->
    emitToWeb(channel, payload)
  }

  /**
   * Keys are lowercase aliases because resolvePackageName lowercases its input before looking them
   * up; several aliases can point to the same package.
   */
  private val knownPackages = mapOf(
    "dbitmax2" to "com.caltador.dbitmax2",
    "dbitmax2-android" to "com.caltador.dbitmax2",
    "dbitmax2_android" to "com.caltador.dbitmax2",
    "奥创机械臂" to "com.dlm.ultronarm",
    "ultronarm" to "com.dlm.ultronarm",
    "ultron-arm" to "com.dlm.ultronarm",
    "dbit+" to "com.caltador.dbitplus",
    "dcode" to "com.caltador.dcode",
    "mixly" to "com.caltador.mixly",
    "dbitv" to "com.caltador.dbitv",
  )

  /**
   * Keyed by the exact display names used in buildLocalAppConfig's candidates, and matched with
   * case, so a custom-mapped name not listed here gets no "id".
   */
  private val knownSoftwareIds = mapOf(
    "DbitMax2" to 1,
    "dbit+" to 2,
    "DBitv" to 3,
    "Dcode" to 4,
    "Mixly" to 5,
    "奥创机械臂" to 15,
  )

  /**
   * Rewrites a URL whose scheme and host match the bucket host, ignoring case, onto the CDN host
   * over https and keeps the rest of the path. The lookahead requires "/" or the end right after
   * the host, so a longer host that only starts with the same text is left as it is.
   */
  private fun normalizeOssApkUrl(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return trimmed
    return trimmed.replace(
      Regex("^https?://update-bucket\\.oss\\.example(?=/|$)", RegexOption.IGNORE_CASE),
      "https://update-cdn.example",
    )
  }

  /**
   * Produces a JavaScript string literal in every non-null case. A String is quoted twice, so the
   * page gets the JSON text of that string, while objects and arrays get their JSON text quoted
   * once. Other values are wrapped first and fall back to "null" when wrap returns null. Kotlin
   * null becomes the bare token undefined.
   */
  private fun encodeJs(value: Any?): String = when (value) {
    null -> "undefined"
    is String -> JSONObject.quote(JSONObject.quote(value))
    is JSONObject, is JSONArray -> JSONObject.quote(value.toString())
    else -> JSONObject.quote(JSONObject.wrap(value)?.toString() ?: "null")
  }

  fun emitToWeb(channel: String, payload: Any? = null) {
    // The existence check makes the call a silent no-op when the page has not defined the handler
    // yet; evaluateJavascript must run on the UI thread, which is why it is posted through
    // runOnUiThread.
    val js = "window.__androidEmit && window.__androidEmit(${JSONObject.quote(channel)}, ${encodeJs(payload)});"
    activity.runOnUiThread { webView.evaluateJavascript(js, null) }
  }

  internal fun resolveInvoke(requestId: String, ok: Boolean, payload: Any? = null) {
    // ok is inserted as a bare true/false literal; the page matches this answer to its pending
    // call by requestId.
    val js = "window.__androidResolve && window.__androidResolve(${JSONObject.quote(requestId)}, $ok, ${encodeJs(payload)});"
    activity.runOnUiThread { webView.evaluateJavascript(js, null) }
  }

  /**
   * A custom map that will not parse is treated as empty. An entry there whose key is the
   * lowercased name wins over knownPackages. For example, " Dcode " becomes "dcode", which gives
   * com.caltador.dcode unless the custom map overrides it.
   */
  internal fun resolvePackageName(appName: String): String? {
    val customMap = try { JSONObject(prefs.getString("custom_package_map", "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
    val key = appName.trim().lowercase()
    if (customMap.has(key)) return customMap.optString(key)
    return knownPackages[key]
  }

  /**
   * Also serves as the "is it installed" check for other methods: null only when the lookup
   * throws, and an installed package with no versionName still reports "1.0.0".
   */
  internal fun getInstalledVersion(packageName: String): String? {
    return try {
      val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(0),
        )
      } else {
        @Suppress("DEPRECATION")
        activity.packageManager.getPackageInfo(packageName, 0)
      }
      pi.versionName ?: "1.0.0"
    } catch (_: Exception) {
      null
    }
  }

  /**
   * 解析可启动的 Intent：优先系统 getLaunchIntentForPackage；
   * 若返回 null 但包已安装，则构造指向 "$pkg.MainActivity" 的备用 Intent。
   */
  internal fun resolveLaunchIntent(pkg: String): Intent? {
    // The fallback steps run only when the system gives no launch intent, and an uninstalled
    // package returns null before any fallback intent is built.
    val pm = activity.packageManager
    pm.getLaunchIntentForPackage(pkg)?.let { return it }
    if (getInstalledVersion(pkg) == null) return null
    val direct = Intent(Intent.ACTION_MAIN).setClassName(pkg, "$pkg.MainActivity")
    @Suppress("DEPRECATION")
    val resolveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.resolveActivity(direct, PackageManager.ResolveInfoFlags.of(0))
    } else pm.resolveActivity(direct, 0)
    if (resolveInfo != null) return direct
    // 无法解析时仍返回不带 action 的显式组件 Intent
    return Intent().setClassName(pkg, "$pkg.MainActivity")
  }

  /**
   * Flattens a login object for a child app: fields of "data" are copied first and then top-level
   * fields, so on a name clash the top level wins. For example,
   * {"data":{"token":"a","id":1},"id":2} becomes {"token":"a","id":2}. Null input or an empty
   * result gives null.
   */
  internal fun normalizeLoginInfoForChildApp(raw: JSONObject?): JSONObject? {
    if (raw == null) return null
    val out = JSONObject()
    raw.optJSONObject("data")?.let { data ->
      for (key in data.keys()) out.put(key, data.get(key))
    }
    for (key in raw.keys()) {
      if (key != "data") out.put(key, raw.get(key))
    }
    return if (out.length() > 0) out else null
  }

  internal fun buildLocalAppConfig(): JSONObject {
    val out = JSONObject()
    // linkedMapOf keeps this order in the output, and custom entries below either replace a
    // candidate's package or are added at the end.
    val candidates = linkedMapOf(
      "DbitMax2" to "com.caltador.dbitmax2",
      "奥创机械臂" to "com.dlm.ultronarm",
      "dbit+" to "com.caltador.dbitplus",
      "Dcode" to "com.caltador.dcode",
      "Mixly" to "com.caltador.mixly",
      "DBitv" to "com.caltador.dbitv",
    )
    val customMap = try { JSONObject(prefs.getString("custom_package_map", "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
    for (key in customMap.keys()) {
      val pkg = customMap.optString(key, "").trim()
      // Custom entries with blank package names are ignored, so they cannot clear a built-in
      // candidate.
      if (pkg.isNotEmpty()) candidates[key] = pkg
    }
    for ((name, pkg) in candidates) {
      // Packages that are not installed are left out entirely, so the result lists only installed
      // apps, keyed by display name.
      val version = getInstalledVersion(pkg) ?: continue
      out.put(
        name,
        JSONObject().apply {
          knownSoftwareIds[name]?.let { put("id", it) }
          put("name", name)
          put("version", version)
          put("packageName", pkg)
          // The "package:" form is a package URI naming the app rather than a download address.
          put("url", "package:$pkg")
          put("isInstalled", true)
        },
      )
    }
    return out
  }

  internal fun computeCacheSizeBytes(): Long {
    // Counts only regular files in these three cache subfolders; a folder that does not exist adds
    // 0.
    val dirs = listOf("downloads", "updates", "imports")
    var total = 0L
    for (name in dirs) {
      val dir = File(activity.cacheDir, name)
      if (!dir.exists()) continue
      dir.walkTopDown().filter { it.isFile }.forEach { total += it.length() }
    }
    return total
  }

  /**
   * Deletes files but keeps the folder tree. The total counts only files whose delete succeeded,
   * so a failed delete leaves its size out.
   */
  internal fun clearCacheDirs(): Long {
    var freed = 0L
    for (name in listOf("downloads", "updates", "imports")) {
      val dir = File(activity.cacheDir, name)
      if (!dir.exists()) continue
      dir.walkTopDown().filter { it.isFile }.forEach { f ->
        val size = f.length()
        if (f.delete()) freed += size
      }
    }
    return freed
  }

  internal fun listInstalledThirdPartyApps(): JSONArray {
    val pm = activity.packageManager
    val apps = mutableListOf<Triple<String, String, String>>()
    val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      pm.getInstalledPackages(0)
    }
    for (pi in packages) {
      // Packages without ApplicationInfo, system apps and the launcher itself are skipped.
      val ai = pi.applicationInfo ?: continue
      val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
      if (isSystem) continue
      if (pi.packageName == activity.packageName) continue
      val isKnown = knownPackages.values.contains(pi.packageName)
      // 优先用标准 API 判断；返回 null 时，已知包名改用 resolveLaunchIntent 兜底验证。
      val hasLaunch = pm.getLaunchIntentForPackage(pi.packageName) != null
      if (!hasLaunch) {
        // A known package with no standard launcher entry is kept only if resolveLaunchIntent
        // finds an intent for it; any other app without a launch intent is dropped.
        if (isKnown && resolveLaunchIntent(pi.packageName) != null) {
          // 已知包且能解析出启动 Intent，仍然展示
        } else {
          continue
        }
      }
      val label = pm.getApplicationLabel(ai).toString()
      val versionName = pi.versionName ?: "1.0"
      apps.add(Triple(label, pi.packageName, versionName))
    }
    // Sorts by label with plain string order, which is case-sensitive, so uppercase labels come
    // before lowercase ones.
    apps.sortBy { it.first }
    val arr = JSONArray()
    for ((label, pkg, version) in apps) {
      arr.put(JSONObject().put("label", label).put("packageName", pkg).put("versionName", version))
    }
    return arr
  }

  internal fun readUiPreferences(): JSONObject {
    val raw = prefs.getString("ui_preferences", null)
    // A missing or unparsable stored value falls back to an empty object; defaults are then filled
    // in but only written back when saveUiPreferences runs.
    val obj = if (raw == null) JSONObject() else try { JSONObject(raw) } catch (_: Throwable) { JSONObject() }
    if (!obj.has("uiDefaultVersion")) obj.put("uiDefaultVersion", "new")
    // glassSettings defaults are added only when the whole object is missing, so a stored object
    // with some keys missing is returned as it is.
    if (!obj.has("glassSettings")) {
      obj.put("glassSettings", JSONObject().apply {
        put("theme", "blue")
        put("motion", true)
        put("glass", true)
        put("startup", true)
        put("notifications", true)
        put("closeAction", "tray")
        put("closeDontAsk", false)
        put("sidebarCollapsed", false)
        put("lastApp", "")
        put("uiScale", 1.0)
        put("fontScale", 1.0)
      })
    }
    return obj
  }

  /**
   * Only three keys are accepted from the patch, and any other key is ignored. glassSettings is
   * merged one key at a time over the current values, while recentApps replaces the stored array,
   * and a value that is not an array becomes an empty array.
   */
  internal fun saveUiPreferences(patch: JSONObject): JSONObject {
    val current = readUiPreferences()
    if (patch.has("uiDefaultVersion")) current.put("uiDefaultVersion", patch.optString("uiDefaultVersion", "new"))
    if (patch.has("recentApps")) current.put("recentApps", patch.optJSONArray("recentApps") ?: JSONArray())
    if (patch.has("glassSettings")) {
      val glass = current.optJSONObject("glassSettings") ?: JSONObject()
      val patchGlass = patch.optJSONObject("glassSettings") ?: JSONObject()
      for (key in patchGlass.keys()) glass.put(key, patchGlass.get(key))
      current.put("glassSettings", glass)
    }
    // apply() writes in the background; the success result does not wait for the write to finish.
    prefs.edit().putString("ui_preferences", current.toString()).apply()
    return JSONObject().put("success", true)
  }

  @JavascriptInterface
  fun getDefaultUiVersion(): String = readUiPreferences().optString("uiDefaultVersion", "new")

  /** 原生硬件探测 */
  @JavascriptInterface
  fun getHardwareProfile(): String {
    // If the service is unavailable, memory is reported as 0 and isLowRamDevice as false.
    val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val memInfo = ActivityManager.MemoryInfo()
    var totalMemoryGB = 0.0
    var isLowRamDevice = false
    if (activityManager != null) {
      activityManager.getMemoryInfo(memInfo)
      totalMemoryGB = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
      isLowRamDevice = activityManager.isLowRamDevice
    }
    val cpuCores = Runtime.getRuntime().availableProcessors()
    return JSONObject().apply {
      put("cpuCores", cpuCores)
      // Rounds to two decimals: 3.756 GB gives 375.6, which rounds to 376 and then becomes 3.76.
      put("totalMemoryGB", Math.round(totalMemoryGB * 100.0) / 100.0)
      put("isLowRamDevice", isLowRamDevice)
      put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
      put("sdkInt", Build.VERSION.SDK_INT)
    }.toString()
  }

  /** 文字缩放百分比限制在 85–130 后交给 Activity */
  @JavascriptInterface
  fun setTextZoom(percent: Int) {
    // Out-of-range values are clamped rather than refused: 200 becomes 130 and 50 becomes 85.
    val clamped = percent.coerceIn(85, 130)
    activity.setUserTextZoom(clamped)
  }

  @JavascriptInterface
  fun windowControl(action: String) {
    activity.runOnUiThread {
      // "tray", "close" and "minimize" all move the task to the background without finishing it;
      // only "quit" finishes the activity and its affinity group, and any other action does
      // nothing.
      when (action) {
        "tray", "close", "minimize" -> activity.moveTaskToBack(true)
        "quit" -> activity.finishAffinity()
      }
    }
  }

  @JavascriptInterface
  fun sendMessage(channel: String, argsJson: String) {
    // Fire-and-forget channels send no answer back; malformed args become an empty array, so
    // "start-download" without an object in slot 0 returns quietly.
    val args = try { JSONArray(argsJson) } catch (_: Throwable) { JSONArray() }
    when (channel) {
      "window-minimize", "window-minimize-tray", "window-close" -> windowControl("minimize")
      "window-quit" -> windowControl("quit")
      "auth-logout" -> clearSavedLoginData()
      "update-check" -> updater.checkForUpdates(false)
      "update-download-now" -> updater.downloadNow()
      "update-quit-and-install" -> updater.installDownloadedApk()
      "update-prompt-dismissed" -> updater.dismissPrompt()
      "start-download" -> {
        val payload = args.optJSONObject(0) ?: return
        startApkDownload(payload)
      }
    }
  }

  /**
   * Removes only savedLoginData and rewrites the rest of the stored general preferences unchanged;
   * unparsable stored text is replaced by an empty object.
   */
  fun clearSavedLoginData() {
    val general = try { JSONObject(prefs.getString("general_preferences", "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
    general.remove("savedLoginData")
    prefs.edit().putString("general_preferences", general.toString()).apply()
  }

  /** 异步处理 JS 端请求，结果通过 resolveInvoke 回传 */
  @JavascriptInterface
  fun invoke(requestId: String, channel: String, argsJson: String) {
    val args = try { JSONArray(argsJson) } catch (_: Throwable) { JSONArray() }
    // JavaScript interface methods are not called on the UI thread, and the work here may hit the
    // disk or the package manager, so it runs on IO and the caller returns at once.
    scope.launch(Dispatchers.IO) {
      try {
        val result: Any? = when (channel) {
          "get-local-app-config" -> buildLocalAppConfig()
          "get-installed-apps" -> listInstalledThirdPartyApps()
          "get-ui-preferences" -> readUiPreferences()
          "save-ui-preferences" -> saveUiPreferences(args.optJSONObject(0) ?: JSONObject())
          "get-cache-size" -> computeCacheSizeBytes()
          "clear-cache" -> clearCacheDirs()
          "start-download" -> args.optJSONObject(0)?.let { startApkDownload(it) }
          else -> {
            // 其余通道由 AndroidLauncherBridgeRequest 自行回传结果
            AndroidLauncherBridgeRequest(channel, this@AndroidLauncherBridge, requestId, args).invoke()
            // Returns early so no second answer is sent for the same requestId.
            return@launch
          }
        }
        resolveInvoke(requestId, true, result)
      } catch (e: Exception) {
        // Any Exception thrown by the handlers becomes ok=false with its message, or an empty
        // string if it has none.
        resolveInvoke(requestId, false, e.message ?: "")
      }
    }
  }

  /** 将 APK 下载注册为 WebView 下载任务，在后台下载（必要时合成增量补丁）并安装。 */
  internal fun startApkDownload(payload: JSONObject): JSONObject {
    val normalizedUrl = normalizeOssApkUrl(payload.optString("url", ""))
    val fullFallbackUrl = normalizeOssApkUrl(payload.optString("fullUrl", ""))
    val name = payload.optString("name", "应用")
    val version = payload.optString("version", "")
    val updateType = payload.optString("updateType", "full")
    if (normalizedUrl.isEmpty()) {
      val err = "缺少下载地址"
      emitToWeb("download-error", JSONObject().put("name", name).put("error", err))
      return JSONObject().put("success", false).put("error", err)
    }
    // A fallback is allowed only if the full URL is present, differs from the main URL and ends in
    // .apk once the query and fragment are removed.
    val canFallbackToFull = fullFallbackUrl.isNotEmpty() && fullFallbackUrl != normalizedUrl && run {
      val path = fullFallbackUrl.substringBefore("?").substringBefore("#").lowercase()
      path.endsWith(".apk")
    }
    var url = normalizedUrl
    var lowerUrl = url.substringBefore("?").substringBefore("#").lowercase()
    // updateType "patch" marks a patch even when the URL ends in .apk, so that URL is treated as a
    // patch rather than a full install.
    var isDeltaPatch = lowerUrl.endsWith(".apkpatch") ||
      lowerUrl.endsWith(".apkdelta") ||
      updateType == "patch"
    val isFullApk = lowerUrl.endsWith(".apk")
    // Any other suffix, for example ".zip", is refused before a task is created, so the page sees
    // only a download-error event.
    if (!isFullApk && !isDeltaPatch) {
      val err = "$name 暂未提供可用安装包，可通过「离线应用」导入本地安装包安装"
      emitToWeb("download-error", JSONObject().put("name", name).put("error", err))
      return JSONObject().put("success", false).put("error", err)
    }

    var deltaBaseApk: File? = null
    if (isDeltaPatch) {
      val pkg = resolvePackageName(name)
      // The base for patching is the installed APK's sourceDir, found through the package name
      // that resolvePackageName gives for the display name; a failed lookup gives null.
      val installedApk = pkg?.let { runCatching { activity.packageManager.getApplicationInfo(it, 0).sourceDir }.getOrNull() }
        ?.let { File(it) }
      if (installedApk != null && installedApk.exists() && installedApk.canRead()) {
        deltaBaseApk = installedApk
      } else {
        if (!canFallbackToFull) {
          val err = "未找到本机已安装的 $name 基础安装包，无法应用增量补丁"
          emitToWeb("download-error", JSONObject().put("name", name).put("error", err))
          return JSONObject().put("success", false).put("error", err)
        }
        // With no readable base, the request becomes a plain full-APK install from the fallback
        // URL.
        url = fullFallbackUrl
        lowerUrl = url.substringBefore("?").substringBefore("#").lowercase()
        isDeltaPatch = false
      }
    }

    // The task id is the current time in milliseconds with an "apk_" prefix.
    val taskId = "apk_${System.currentTimeMillis()}"
    val task = JSONObject().apply {
      put("id", taskId)
      put("name", name)
      put("version", version)
      // "kind" is "update" for a patch and "install" otherwise, chosen after any fallback above.
      put("kind", if (isDeltaPatch) "update" else "install")
      put("artifactKind", "app")
      put("status", "downloading")
      put("state", "downloading")
      put("progress", 0)
      put("percent", 0)
      put("receivedBytes", 0L)
      put("totalBytes", 0L)
      put("speed", 0L)
      put("error", "")
      put("updatedAt", System.currentTimeMillis())
    }
    downloadTasks[taskId] = task
    downloadPayloads[taskId] = JSONObject(payload.toString())
    emitToWeb("download-task-created", task)
    emitTasksSnapshot()

    val notifTitle = (if (isDeltaPatch) "正在增量更新 " else "正在下载 ") + name
    DownloadForegroundService.updateProgress(activity, notifTitle, 0)

    // Everything after this line runs on IO while this method returns the task id at once; the Job
    // is stored under the task id so it can be found again by that id.
    val job = scope.launch(Dispatchers.IO) {
      try {
        val cacheDir = File(activity.cacheDir, "downloads").apply { mkdirs() }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes "_":
        // "dbit+" becomes "dbit_", and a five-character Chinese name becomes "_____".
        val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val downloadFile = File(cacheDir, if (isDeltaPatch) "${safeName}.apkpatch" else "${safeName}.apk")
        val stats = streamHttpFile(task, url, downloadFile, notifTitle)
        var receivedBytes = stats.first
        var totalBytes = stats.second
        val apkToInstall: File

        if (isDeltaPatch) {
          val mergedApk = File(cacheDir, "${safeName}_patched_${System.currentTimeMillis()}.apk")
          task.put("status", "installing")
          task.put("state", "installing")
          task.put("progress", 0)
          task.put("percent", 0)
          task.put("speed", 0)
          task.put("updatedAt", System.currentTimeMillis())
          emitToWeb("download-task-updated", task)
          DownloadForegroundService.updateProgress(activity, "正在合成 $name 新版安装包", 0)
          apkToInstall = try {
            // deltaBaseApk is non-null here because isDeltaPatch stays true only on the branch
            // that set it.
            ApkDeltaPatcher.applyPatch(deltaBaseApk!!, downloadFile, mergedApk) { pct ->
              task.put("progress", pct)
              task.put("percent", pct)
              task.put("updatedAt", System.currentTimeMillis())
              DownloadForegroundService.updateProgress(activity, "正在合成 $name 新版安装包", pct)
              emitToWeb("download-task-updated", task)
            }
            downloadFile.delete()
            mergedApk
          } catch (patchErr: Exception) {
            downloadFile.delete()
            if (mergedApk.exists()) mergedApk.delete()
            // Without a usable full URL, the patch error goes to the outer catch and the task is
            // marked failed.
            if (!canFallbackToFull) throw patchErr
            // 补丁合成失败时降级下载完整包
            val fbTitle = "增量基线不匹配，正在下载 $name 完整包"
            // A timestamped name keeps the fallback file apart from the patch file just deleted.
            val fbFile = File(cacheDir, "${safeName}_full_${System.currentTimeMillis()}.apk")
            task.put("status", "downloading")
            task.put("state", "downloading")
            task.put("progress", 0)
            task.put("percent", 0)
            task.put("updatedAt", System.currentTimeMillis())
            emitToWeb("download-task-updated", task)
            DownloadForegroundService.updateProgress(activity, fbTitle, 0)
            // The fallback downloads fullFallbackUrl and keeps the same task object, so the page
            // sees one task reset to 0% and downloading again.
            val fbStats = streamHttpFile(task, fullFallbackUrl, fbFile, fbTitle)
            receivedBytes = fbStats.first
            totalBytes = fbStats.second
            fbFile
          }
        } else {
          apkToInstall = downloadFile
        }

        downloadedFiles[taskId] = apkToInstall
        task.put("status", "completed")
        task.put("state", "completed")
        task.put("progress", 100)
        task.put("percent", 100)
        task.put("receivedBytes", receivedBytes)
        // When the server sent no length, total is -1, so the received count is reported as the
        // total.
        task.put("totalBytes", if (totalBytes > 0) totalBytes else receivedBytes)
        task.put("speed", 0)
        task.put("updatedAt", System.currentTimeMillis())
        DownloadForegroundService.complete(activity, notifTitle, true)
        emitToWeb("download-task-updated", task)
        emitToWeb("download-complete", task)

        // Installation is started only after the completion events are sent.
        AndroidOssUpdater.installApkFile(activity, apkToInstall)
      } catch (e: CancellationException) {
        // 协程被取消时不走失败路径
      } catch (e: Exception) {
        // A task already marked cancelled or paused ends without a failure notice or error event.
        if (task.optString("status") == "cancelled" || task.optString("status") == "paused") return@launch
        task.put("status", "failed")
        task.put("state", "failed")
        task.put("error", e.message ?: "下载失败")
        task.put("updatedAt", System.currentTimeMillis())
        DownloadForegroundService.complete(activity, notifTitle, false)
        emitToWeb("download-task-updated", task)
        emitToWeb("download-error", JSONObject().put("name", name).put("error", e.message ?: "下载失败"))
      }
    }
    downloadJobs[taskId] = job

    return JSONObject().put("success", true).put("taskId", taskId)
  }

  /**
   * 下载到 destFile 并返回 Pair(receivedBytes, totalBytes)，期间约每 250ms 上报一次进度；
   * speedLimitBytesPerSec 大于 0 时按其限速，任务取消或暂停时随协程一同停止。
   */
  private suspend fun streamHttpFile(
    task: JSONObject,
    targetUrl: String,
    destFile: File,
    progressTitle: String,
  ): Pair<Long, Long> {
    // Any leftover file from an earlier attempt is removed so the new download does not add to it.
    if (destFile.exists()) destFile.delete()
    val conn = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15000
      readTimeout = 30000
      instanceFollowRedirects = true
    }
    conn.connect()
    // A status outside 200–299 throws with the code, and startApkDownload's catch turns that into
    // a failed task.
    if (conn.responseCode !in 200..299) {
      conn.disconnect()
      throw RuntimeException("下载失败 (HTTP ${conn.responseCode})")
    }
    // -1 when the server gives no Content-Length, which keeps the percentage at 0 below.
    val total = conn.contentLengthLong
    var received = 0L
    conn.inputStream.use { input ->
      FileOutputStream(destFile).use { output ->
        val buf = ByteArray(16 * 1024)
        var bytesThisSec = 0L
        var lastTick = System.currentTimeMillis()
        while (true) {
          val len = input.read(buf)
          // read() on a non-empty buffer returns -1 only at end of stream, so this ends the loop
          // at EOF.
          if (len <= 0) break
          output.write(buf, 0, len)
          received += len
          bytesThisSec += len
          val limit = speedLimitBytesPerSec
          // Waits the time this second's bytes should take minus the time already passed. At
          // 100000 B/s, 50000 bytes after 200 ms gives 500 − 200 = 300 ms; a negative value does
          // not wait.
          if (limit > 0) delay(bytesThisSec * 1000L / limit - (System.currentTimeMillis() - lastTick))
          // Throws CancellationException when the Job is cancelled, which leaves the loop and lets
          // use{} close both streams.
          currentCoroutineContext().ensureActive()
          val now = System.currentTimeMillis()
          // Progress is sent at most about every 250 ms, and the byte count for each window starts
          // over after it is reported.
          if (now - lastTick >= 250) {
            // For example, 65536 bytes in 250 ms gives 65536 × 1000 / 250 = 262144 B/s;
            // coerceAtLeast(1) prevents division by zero.
            val speed = (bytesThisSec * 1000L) / (now - lastTick).coerceAtLeast(1)
            // Capped at 99.9 so only the completion step in startApkDownload reports 100: 512 of
            // 1024 bytes gives 50.0.
            val pct = if (total > 0) ((received * 100.0) / total).coerceIn(0.0, 99.9) else 0.0
            task.put("receivedBytes", received)
            task.put("totalBytes", total)
            task.put("speed", speed)
            task.put("progress", pct)
            task.put("percent", pct)
            task.put("updatedAt", now)
            DownloadForegroundService.updateProgress(activity, progressTitle, pct.toInt())
            emitToWeb("download-task-updated", task)
            bytesThisSec = 0L
            lastTick = now
          }
        }
      }
    }
    conn.disconnect()
    return Pair(received, total)
  }

  /**
   * Sends every task still in the map, including completed and failed ones, because nothing here
   * removes entries.
   */
  internal fun emitTasksSnapshot() {
    val arr = JSONArray()
    for (task in downloadTasks.values) arr.put(task)
    emitToWeb("download-tasks-snapshot", JSONObject().put("tasks", arr))
  }
}
