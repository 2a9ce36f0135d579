/*
 * Checks a remote JSON manifest for a newer launcher APK, downloads it into the app cache while
 * checking its SHA-256, and hands it to the system package installer. checkForUpdates fills in the
 * version, URL and hash fields that downloadNow later reads. Both work on IO coroutines and write
 * to shared volatile flags. Each state change goes through publishState, which sends a full
 * snapshot through emit. The installer is reached only through installApkFile, after a download or
 * when the caller asks for it.
 */
package com.caltador.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 基于 OSS 清单的 Android 启动器更新器：
 * - 状态事件：launcher-update-state-changed（含 revision）
 * - 下载进度：update-download-progress { percent }
 * - 下载完成：update-downloaded
 * - 下载失败：update-error
 * - checkForUpdates() / downloadNow() / installDownloadedApk() / dismissPrompt()
 */
class AndroidOssUpdater(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val emit: (event: String, payload: Any) -> Unit,
) {

    companion object {
        /**
         * Runs on the UI thread because it starts activities. On Android O and later, if the app
         * may not install packages yet, it opens the unknown-sources settings screen for this
         * package and returns without installing. The caller must start the install again after
         * permission is granted.
         */
        fun installApkFile(activity: Activity, apkFile: File) {
            activity.runOnUiThread {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!activity.packageManager.canRequestPackageInstalls()) {
                        val settingsIntent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.packageName),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(settingsIntent)
                        return@runOnUiThread
                    }
                }

                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider". The content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the
                // installer read a file in private cache.
                val uri = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".fileprovider",
                    apkFile,
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                // MainActivity 自行处理安装动作，其它 Activity 直接启动安装界面
                if (activity is MainActivity) {
                    activity.launchPackageAction(intent)
                } else {
                    activity.startActivity(intent)
                }
            }
        }

        /** 语义化版本比较：remote > local 返回 true */
        fun isVersionGreater(remote: String, local: String): Boolean {
            // Each dot-separated part keeps only its digits, and an empty or non-numeric part
            // counts as 0. So "v2.0-beta" becomes [2, 0].
            val rp = remote.split('.')
                .map { it.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 }
            val lp = local.split('.')
                .map { it.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0 }
            // The shorter list is padded with zeros. "1.1" vs "1.0.9" gives [1,1,0] vs [1,0,9],
            // and index 1 decides true. "1.0" vs "1.0.0" has no differing part, so it returns
            // false.
            val max = maxOf(rp.size, lp.size)
            for (i in 0 until max) {
                val r = rp.getOrElse(i) { 0 }
                val l = lp.getOrElse(i) { 0 }
                if (r != l) return r > l
            }
            return false
        }
    }

    /**
     * Version that remote manifests are compared against.
     */
    private val currentVersion = "1.0.36"
    private val baseUrl = BuildConfig.OSS_UPDATE_BASE_URL

    /**
     * Volatile state shared between the caller's thread and IO coroutines. These fields are
     * exactly what getStateJson reports.
     */
    @Volatile private var available = false
    @Volatile private var promptPending = false
    @Volatile private var downloading = false
    @Volatile private var downloaded = false
    @Volatile private var progress = 0.0
    @Volatile private var latestVersion: String? = null
    @Volatile private var lastError: String? = null
    @Volatile private var apkUrl: String? = null
    @Volatile private var expectedSha256: String? = null
    /**
     * Goes up by one on every publishState, so each state event carries a higher number than the
     * one before.
     */
    @Volatile private var revision = 0
    /**
     * Holds only the latest download coroutine, which downloadNow cancels before starting a new
     * one.
     */
    private var downloadJob: Job? = null
    @Volatile private var downloadedApkFile: File? = null

    /**
     * version and error are left out of the snapshot while they are null.
     */
    fun getStateJson(): JSONObject {
        return JSONObject().apply {
            put("available", available)
            put("promptPending", promptPending)
            put("downloading", downloading)
            put("downloaded", downloaded)
            put("progress", progress)
            latestVersion?.let { put("version", it) }
            lastError?.let { put("error", it) }
            put("revision", revision)
        }
    }

    /**
     * Increments before building the snapshot so the emitted JSON already holds the new revision.
     */
    private fun publishState() {
        revision++
        emit("launcher-update-state-changed", getStateJson())
    }

    fun dismissPrompt() {
        promptPending = false
        publishState()
    }

    /**
     * With silentOnNotFound, a missing manifest or a failure changes no state and emits nothing.
     */
    fun checkForUpdates(silentOnNotFound: Boolean = false) {
        scope.launch(Dispatchers.IO) {
            try {
                val manifest = fetchManifest()
                // A null manifest means every candidate URL answered 404 or 403.
                if (manifest == null) {
                    if (!silentOnNotFound) {
                        available = false
                        promptPending = false
                        lastError = null
                        publishState()
                        emit("update-not-available", JSONObject().apply { put("version", currentVersion) })
                    }
                    return@launch
                }

                val remoteVersion = manifest.optString("version", "").trim()
                val url = manifest.optString("url", "").trim()
                // A blank hash becomes null, which later turns off verification.
                val sha256 = manifest.optString("sha256", "").trim().ifEmpty { null }

                // An update is offered only when both version and url are present and the remote
                // version is strictly greater.
                if (remoteVersion.isNotEmpty() && url.isNotEmpty() &&
                    isVersionGreater(remoteVersion, currentVersion)
                ) {
                    val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url
                                  else baseUrl.trimEnd('/') + "/" + url.trimStart('/')
                    // 旧存储域名统一改写为当前更新域名
                    val normalizedUrl = fullUrl.replace(
                        Regex("^https?://legacy-updates\\.example(?=/|$)", RegexOption.IGNORE_CASE),
                        "https://updates.example",
                    )

                    // Re-finding the same version that is already offered keeps the download,
                    // progress and prompt state. A repeated check therefore doesn't reset a
                    // running download or show the prompt again.
                    val alreadyPrompted = available && latestVersion == remoteVersion
                    available = true
                    latestVersion = remoteVersion
                    apkUrl = normalizedUrl
                    expectedSha256 = sha256
                    if (!alreadyPrompted) {
                        promptPending = true
                        downloading = false
                        downloaded = false
                        progress = 0.0
                        lastError = null
                    }
                    publishState()
                    emit("update-available", JSONObject().apply {
                        put("version", remoteVersion)
                        put("releaseNotes", manifest.optString("releaseNotes", ""))
                    })
                } else {
                    // When no newer version is found, a running or finished download keeps its
                    // state. update-not-available is still emitted.
                    if (!downloading && !downloaded) {
                        available = false
                        promptPending = false
                        latestVersion = null
                        lastError = null
                        publishState()
                    }
                    emit("update-not-available", JSONObject().apply { put("version", currentVersion) })
                }
            } catch (e: Exception) {
                // Any exception from the fetch or from JSON parsing becomes lastError and an
                // update-error event, unless the check is silent.
                if (!silentOnNotFound) {
                    val message = e.message ?: ""
                    lastError = message
                    publishState()
                    emit("update-error", message)
                }
            }
        }
    }

    /**
     * If a verified APK is still on disk, it goes straight to installation instead of downloading
     * again.
     */
    fun downloadNow() {
        if (downloaded && downloadedApkFile?.exists() == true) {
            installDownloadedApk()
            return
        }
        // Ignores repeated calls while a download is running.
        if (downloading) return
        val url = apkUrl ?: run {
            emit("update-error", "暂未获取到更新包地址")
            return
        }

        // State is reset and published before the coroutine starts, so listeners see
        // downloading=true at once.
        downloading = true
        promptPending = false
        downloaded = false
        progress = 0.0
        lastError = null
        publishState()

        downloadJob?.cancel()
        downloadJob = scope.launch(Dispatchers.IO) {
            val notifTitle = "正在更新智源启动器 v${latestVersion ?: ""}"
            // The foreground-service notification starts at 0 percent. It is closed through
            // complete() on both success and failure.
            DownloadForegroundService.updateProgress(activity, notifTitle, 0)

            try {
                // The file is named after the version, or "latest" when no version is known. Any
                // old file with that name is deleted first.
                val dir = File(activity.cacheDir, "updates").also { it.mkdirs() }
                val outFile = File(dir, "${latestVersion ?: "latest"}.apk")
                if (outFile.exists()) outFile.delete()

                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                }
                // Every chunk is hashed as it is written, so the file is never read a second time.
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    connection.connect()
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        throw RuntimeException("下载安装包失败 (HTTP $code)")
                    }
                    val total = connection.contentLengthLong
                    var received = 0L
                    var lastEmitAt = 0L

                    connection.inputStream.use { input ->
                        FileOutputStream(outFile).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                received += read

                                val now = System.currentTimeMillis()
                                // Progress is published at most once per 150 ms, and only when the
                                // server sent a Content-Length. With an unknown length (-1), no
                                // progress events are sent.
                                if (now - lastEmitAt >= 150 && total > 0) {
                                    lastEmitAt = now
                                    // Capped at 99.9 so that 100 appears only after the hash check
                                    // passes. For example, 5 MB received of 10 MB gives 50.0.
                                    val pct = (received * 100.0 / total).coerceIn(0.0, 99.9)
                                    progress = pct
                                    publishState()
                                    DownloadForegroundService.updateProgress(
                                        activity, notifTitle, pct.toInt()
                                    )
                                    emit("update-download-progress", JSONObject().apply { put("percent", pct) })
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }

                // Runs only when the manifest gave a hash. The lowercase hex digest is compared
                // without regard to case. On a mismatch the file is deleted and the catch block
                // reports failure.
                expectedSha256?.takeIf { it.isNotBlank() }?.let { expected ->
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    if (!actual.equals(expected, ignoreCase = true)) {
                        outFile.delete()
                        throw RuntimeException("")
                    }
                }

                // Success state is published before installing, so a later downloadNow can reuse
                // this file.
                downloadedApkFile = outFile
                downloading = false
                downloaded = true
                progress = 100.0
                publishState()
                DownloadForegroundService.complete(activity, notifTitle, true)
                emit("update-downloaded", JSONObject().apply { put("version", latestVersion ?: "") })

                // Installation starts automatically right after a successful download.
                installDownloadedApk()
            } catch (e: Exception) {
                // Also handles HTTP errors, timeouts, I/O errors and hash mismatches. Any partly
                // written file is left in the cache.
                downloading = false
                downloaded = false
                lastError = e.message ?: "下载更新失败"
                publishState()
                DownloadForegroundService.complete(activity, notifTitle, false)
                emit("update-error", lastError ?: "")
            }
        }
    }

    /**
     * Does nothing if no download has finished. It reports an error if the cached file has since
     * been removed.
     */
    fun installDownloadedApk() {
        val file = downloadedApkFile ?: return
        if (!file.exists()) {
            emit("update-error", "安装包文件不存在，请重新下载")
            return
        }

        installApkFile(activity, file)
    }

    private fun fetchManifest(): JSONObject? {
        // If baseUrl ends with "/android", the first candidate is "<base>/android/latest.json" and
        // the second is "<base>/latest-android.json". The timestamp query makes each request URL
        // unique.
        val candidates = listOf(
            "${baseUrl.trimEnd('/')}/latest.json?t=${System.currentTimeMillis()}",
            "${baseUrl.trimEnd('/').removeSuffix("/android")}/latest-android.json?t=${System.currentTimeMillis()}",
        )

        // Candidates are tried in order, and the first 2xx body is parsed and returned. A 404 or
        // 403 moves on to the next candidate, and any other status throws to checkForUpdates.
        for (url in candidates) {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                instanceFollowRedirects = true
            }
            try {
                connection.connect()
                val code = connection.responseCode
                if (code in 200..299) {
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    return JSONObject(text)
                }
                // 清单不存在或无权限时尝试下一个候选地址
                if (code == 404 || code == 403) continue
                throw RuntimeException("" + connection.responseCode + ")")
            } finally {
                connection.disconnect()
            }
        }
        return null
    }
}
