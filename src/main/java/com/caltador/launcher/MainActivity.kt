/*
 * Hosts one full-screen WebView that loads bundled web assets through WebViewAssetLoader and
 * exposes AndroidLauncherBridge to page script as window.AndroidLauncher. Navigation off the asset
 * host is handed to system intents. Back presses first ask the page to close its own overlays.
 * Forced-logout intents clear saved login data and send the page to a login route. The activity
 * also pushes events to the page through bridge.emitToWeb: network changes, resumes and returns
 * from package actions. onCreate must run before anything else, since webView and bridge are
 * lateinit and most other paths check isInitialized.
 */
package com.caltador.launcher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewAssetLoader

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidLauncherBridge
    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child does not cancel its
     * siblings; it is handed to the bridge and cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms finishes
     * the activity.
     */
    private var lastBackPressTime = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Skips the first onResume, which follows onCreate, so "android-app-resumed" is only emitted
     * when the user returns.
     */
    private var hasResumedOnce = false
    /**
     * WebView textZoom percent, kept within 85..130 by setUserTextZoom and reapplied on resume and
     * on configuration change.
     */
    private var userTextZoom = 100
    /**
     * One-shot callback for the APK picker. Only one pick can be pending, because a new
     * pickLocalApk call replaces it.
     */
    private var pendingApkCallback: ((File?) -> Unit)? = null

    private val apkPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val callback = pendingApkCallback
            // Cleared before invoking, so the callback runs once and a callback that starts
            // another pick is not wiped.
            pendingApkCallback = null
            if (uri == null) {
                callback?.invoke(null)
                return@registerForActivityResult
            }
            try {
                // Copies the picked document into cacheDir/imports as imported_<millis>.apk, so
                // the callback receives a real File path rather than a content URI.
                val target = File(File(cacheDir, "imports").apply { mkdirs() }, "imported_${System.currentTimeMillis()}.apk")
                contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                callback?.invoke(target)
            } catch (_: Exception) {
                // Any IO or permission error is reported as null, the same as a cancelled pick.
                callback?.invoke(null)
            }
        }

    private val packageActionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A return from a launched package action emits the same event as a normal resume, so
            // the page handles both one way.
            if (::bridge.isInitialized) {
                bridge.emitToWeb("android-app-resumed")
            }
        }

    // Pin font scale and density so the web UI ignores system display-size settings.
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration).apply {
            fontScale = 1f
            if (DisplayMetrics.DENSITY_DEVICE_STABLE > 0) {
                densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            }
        }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Applies the same pinning as attachBaseContext, then reapplies textZoom so the user's
        // choice survives the change.
        val fixedNewConfig = Configuration(newConfig).apply {
            fontScale = 1f
            if (DisplayMetrics.DENSITY_DEVICE_STABLE > 0) {
                densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            }
        }
        super.onConfigurationChanged(fixedNewConfig)
        if (::webView.isInitialized) {
            webView.settings.textZoom = userTextZoom
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps content inside the system bars, so the page needs no inset padding.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView = WebView(this).apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            overScrollMode = View.OVER_SCROLL_NEVER
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Wrapped in runCatching, so a failure just leaves the default handwriting
                // behaviour.
                runCatching { isAutoHandwritingEnabled = false }
            }
        }
        setContentView(webView)

        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .setHttpAllowed(true)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Starts at 100; onResume then replaces it with userTextZoom.
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        bridge = AndroidLauncherBridge(this, webView, activityScope)
        // Registered before loadUrl, so the first page load already sees window.AndroidLauncher.
        webView.addJavascriptInterface(bridge, "AndroidLauncher")
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Returns null for anything outside the asset paths, which lets WebView fetch it
                // normally.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url
                if (url.host == "appassets.androidplatform.net") return false
                // Returning true keeps the WebView on the current page; blob, data and about URLs
                // return false and load in place.
                return when (url.scheme?.lowercase().orEmpty()) {
                    "tel" -> {
                        // For tel:123 the number is "123"; it is copied to the clipboard first, so
                        // the user still has it when no dialer resolves and only the toast
                        // appears.
                        val phoneNumber = url.schemeSpecificPart?.trim().orEmpty()
                        if (phoneNumber.isNotEmpty()) {
                            runCatching {
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                clipboard?.setPrimaryClip(ClipData.newPlainText("phone", phoneNumber))
                            }
                            val intent = Intent(Intent.ACTION_DIAL, url)
                            if (intent.resolveActivity(packageManager) != null) {
                                runCatching { startActivity(intent) }
                            } else {
                                Toast.makeText(this@MainActivity, "已复制联系电话：$phoneNumber", Toast.LENGTH_SHORT).show()
                            }
                        }
                        true
                    }
                    "http", "https" -> {
                        // External web pages open in another app; a missing handler is swallowed,
                        // and the WebView still stays put.
                        runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW, url))
                        }
                        true
                    }
                    "blob", "data", "about" -> false
                    else -> {
                        // Other schemes open only when some activity resolves the VIEW intent;
                        // otherwise the tap is ignored.
                        runCatching {
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            }
                        }
                        true
                    }
                }
            }
        }

        // Let the page close its own dialogs/menus first; otherwise navigate back or exit on a double press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The script checks same-origin iframes for an open register dialog, menu or
                // overlay, then a visible top-level Ant Design modal or drawer, then the
                // personal-center routes. It returns 'handled' after closing the first thing it
                // finds, or 'exit'.
                webView.evaluateJavascript(
                    """(function() {
  try {
    var frames = document.querySelectorAll('iframe');
    for (var i = 0; i < frames.length; i++) {
      var fdoc = frames[i] && frames[i].contentDocument;
      if (!fdoc) continue;
      var regDlg = fdoc.querySelector('#register-dialog');
      if (regDlg && regDlg.open) {
        var dlgClose = regDlg.querySelector('[data-dialog-close]');
        if (dlgClose) dlgClose.click(); else regDlg.close();
        return 'handled';
      }
      var menu = fdoc.querySelector('#app-menu');
      if (menu && !menu.hidden) { menu.hidden = true; return 'handled'; }
      var overlay = fdoc.querySelector('#panel-overlay');
      if (overlay && !overlay.hidden) {
        var dismiss = overlay.querySelector('[data-action="dismiss"]');
        if (dismiss) dismiss.click();
        return 'handled';
      }
    }
  } catch (e) {}
  var closeModal = document.querySelector('.ant-modal-wrap:not([style*="display: none"]) .ant-modal-close');
  if (closeModal) { closeModal.click(); return 'handled'; }
  var closeDrawer = document.querySelector('.ant-drawer-open .ant-drawer-close');
  if (closeDrawer) { closeDrawer.click(); return 'handled'; }
  if (location.hash.startsWith('#/new/personal-center')) { location.hash = '#/new'; return 'handled'; }
  if (location.hash.startsWith('#/personal-center')) { location.hash = '#/'; return 'handled'; }
  return 'exit';
})();"""
                ) { result ->
                    if (result == "\"handled\"") {
                        // evaluateJavascript delivers a JSON-encoded result, so the string arrives
                        // with its quotes. Any other value, including a script error, falls
                        // through to history navigation.
                        return@evaluateJavascript
                    }
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        val now = System.currentTimeMillis()
                        // If the first press lands at t=10000 it is stored and toasted; a press at
                        // 11500 is within 2000 ms and finishes, while one at 12500 restarts the
                        // window.
                        if (now - lastBackPressTime <= 2000) {
                            finish()
                        } else {
                            lastBackPressTime = now
                            Toast.makeText(this@MainActivity, "再滑一次退出智源启动器", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        // The extras are removed after reading, so a recreated activity, which receives the same
        // intent, does not log out again.
        val forceLogoutOnLaunch = intent?.getBooleanExtra("dbit_force_logout", false) == true
        val forceLogoutReason = intent?.getStringExtra("dbit_logout_reason")?.trim().orEmpty()
        if (forceLogoutOnLaunch) {
            intent?.removeExtra("dbit_force_logout")
            intent?.removeExtra("dbit_logout_reason")
            bridge.clearSavedLoginData()
        }
        val startVer = bridge.getDefaultUiVersion()
        // Old UI goes to "#/login" on forced logout and otherwise to the default route (""); the
        // new UI goes to "#/new/login" or "#/new".
        val initialHash = when {
            forceLogoutOnLaunch -> if (startVer == "old") "#/login" else "#/new/login"
            startVer != "old" -> "#/new"
            else -> ""
        }
        // Sets a background matching the chosen UI, so that colour shows before the page paints.
        webView.setBackgroundColor(if (startVer == "old") 0xFF050510.toInt() else 0xFFEDF5F8.toInt())
        webView.loadUrl("http://appassets.androidplatform.net/assets/www/index.html$initialHash")
        if (forceLogoutOnLaunch && forceLogoutReason.isNotEmpty()) {
            Toast.makeText(this, forceLogoutReason, Toast.LENGTH_LONG).show()
        }

        registerNetworkMonitor()
        // Runs once per activity creation, after the page load has been started.
        bridge.updater.checkForUpdates(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one; forced logout on an
        // already running activity is handled here instead of in onCreate.
        setIntent(intent)
        handleForceLogoutIntent(intent)
    }

    private fun handleForceLogoutIntent(targetIntent: Intent?) {
        val forceLogout = targetIntent?.getBooleanExtra("dbit_force_logout", false) == true
        if (!forceLogout) {
            return
        }
        val reason = targetIntent?.getStringExtra("dbit_logout_reason")?.trim().orEmpty()
        targetIntent?.removeExtra("dbit_force_logout")
        targetIntent?.removeExtra("dbit_logout_reason")
        if (::bridge.isInitialized) {
            bridge.clearSavedLoginData()
        }
        if (::webView.isInitialized) {
            // Falls back to the new UI only when the bridge is not ready yet.
            val startVer = if (::bridge.isInitialized) bridge.getDefaultUiVersion() else "new"
            val loginHash = if (startVer == "old") "#/login" else "#/new/login"
            // Clears the listed login keys from both storages, moves to the login hash if needed,
            // and always reloads, so the page restarts without the old session even when the hash
            // already matched.
            val js = """
                (function() {
                  try {
                    ['token','access_token','token_type','role','user_id','username','userInfo','user_info','loginInfo','savedLoginData','dbit_login_info'].forEach(function(k) {
                      localStorage.removeItem(k);
                      sessionStorage.removeItem(k);
                    });
                  } catch (e) {}
                  try {
                    if (window.location.hash !== '$loginHash') {
                      window.location.hash = '$loginHash';
                    }
                    window.location.reload();
                  } catch (e) {}
                })();
            """.trimIndent()
            // Posted to the view's queue, so the script runs on the UI thread after pending view
            // work.
            webView.post {
                webView.evaluateJavascript(js, null)
            }
        }
        if (reason.isNotEmpty()) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        }
    }

    private fun isNetworkOnline(): Boolean {
        // Without a ConnectivityManager the device is assumed online; no active network or no
        // capabilities counts as offline.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkMonitor() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (::bridge.isInitialized) {
                    bridge.emitToWeb("android-network-changed", JSONObject().put("online", true))
                }
            }

            override fun onLost(network: Network) {
                if (::bridge.isInitialized) {
                    // onAvailable reports true directly, but onLost rechecks the active network,
                    // because another network may still provide internet.
                    bridge.emitToWeb("android-network-changed", JSONObject().put("online", isNetworkOnline()))
                }
            }
        }
        runCatching {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // A registration failure is ignored; onDestroy's unregister is also wrapped, so a
            // callback that was never registered does no harm.
            cm.registerNetworkCallback(req, networkCallback!!)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.settings.textZoom = userTextZoom
        }
        if (hasResumedOnce && ::bridge.isInitialized) {
            bridge.emitToWeb("android-app-resumed")
        }
        hasResumedOnce = true
    }

    fun setUserTextZoom(percent: Int) {
        // For example 150 becomes 130 and 70 becomes 85; the stored value is then applied on the
        // UI thread.
        userTextZoom = percent.coerceIn(85, 130)
        runOnUiThread {
            if (::webView.isInitialized) {
                webView.settings.textZoom = userTextZoom
            }
        }
    }

    fun pickLocalApk(callback: (File?) -> Unit) {
        runOnUiThread {
            // Set on the UI thread just before launch, so the result handler picks up this
            // callback.
            pendingApkCallback = callback
            apkPicker.launch(
                arrayOf(
                    "application/vnd.android.package-archive",
                    "*/*"
                )
            )
        }
    }

    fun launchPackageAction(intent: Intent) {
        runOnUiThread {
            // Clears NEW_TASK so the launched activity can return a result to
            // packageActionLauncher, and asks for that result with EXTRA_RETURN_RESULT; if
            // launching through the launcher throws, a plain startActivity is tried without the
            // result callback.
            intent.flags = (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv())
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            val result = runCatching { packageActionLauncher.launch(intent) }
            if (result.isFailure) {
                runCatching { startActivity(intent) }
            }
        }
    }

    override fun onDestroy() {
        // Unregisters the network callback, so it cannot emit to a bridge whose WebView is about
        // to be destroyed.
        networkCallback?.let { callback ->
            runCatching {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.unregisterNetworkCallback(callback)
            }
        }
        // Cancels coroutines running in the scope given to the bridge.
        activityScope.cancel()
        if (::webView.isInitialized) {
            // The interface is removed before destroy, so no further script calls reach the
            // bridge.
            webView.removeJavascriptInterface("AndroidLauncher")
            webView.destroy()
        }
        super.onDestroy()
    }
}
