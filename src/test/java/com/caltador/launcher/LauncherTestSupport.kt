/*
 * Test harness shared by the launcher tests. It has a WebView shadow that records every evaluated
 * script, an HTTP server bound to the host and port of BuildConfig.OSS_UPDATE_BASE_URL, and an
 * abstract Robolectric base class. The base class calls the bridge's invoke the way the page does.
 * It then recovers answers and events by parsing the recorded window.__androidResolve and
 * window.__androidEmit calls. Waiting works by idling the main looper and polling, because
 * downloads and server replies run on other threads. resetPage clears shared static state before
 * each test, so no test depends on another's leftovers.
 */
package com.caltador.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the page is sent, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script
    super.evaluateJavascript(script, callback)
  }

  companion object {
    /**
     * One list shared by every instance and thread, cleared in resetPage; background threads can
     * add to it while tests iterate over snapshots.
     */
    val scripts = CopyOnWriteArrayList<String>()
  }
}

/** An HTTP server on this machine, at the address the updater is pointed at; unknown paths answer 404. */
object TestServer {
  private val base = URI(BuildConfig.OSS_UPDATE_BASE_URL)
  val files = ConcurrentHashMap<String, ByteArray>()

  init {
    // Started once, when the object is first touched, and kept for the rest of the JVM; a backlog
    // of 0 leaves the queue length to the system.
    HttpServer.create(InetSocketAddress(base.host, base.port), 0).apply {
      // A cached pool serves requests concurrently, so a throttled download does not hold up other
      // requests.
      executor = Executors.newCachedThreadPool()
      createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        // A length of -1 sends the 404 with no body, while a 200 carries the exact byte count as
        // its content length.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
      }
      start()
    }
  }

  fun url(path: String) = "http://${base.host}:${base.port}$path"

  fun serve(path: String, body: ByteArray): String {
    // Registering a path again replaces the earlier body; the map is emptied before each test.
    files[path] = body
    return url(path)
  }
}

/** Starts MainActivity as Android does and reads what the bridge sends to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class LauncherTest {
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  /**
   * Takes the first child of the content view to be the WebView.
   */
  val webView: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
  /**
   * The object the activity registered under the name AndroidLauncher, read back through the
   * shadow.
   */
  val bridge: AndroidLauncherBridge get() = shadowOf(webView).getJavascriptInterface("AndroidLauncher") as AndroidLauncherBridge
  val prefs get() = context.getSharedPreferences("zhiyuan_launcher_prefs", Context.MODE_PRIVATE)
  val context: Context get() = org.robolectric.RuntimeEnvironment.getApplication()
  private var requests = 0

  @Before
  fun resetPage() {
    RecordingWebView.scripts.clear()
    TestServer.files.clear()
    shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    // FileProvider keeps the first test's cache folder in a static map; each test has its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  fun launch(intent: Intent? = null): MainActivity {
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return activity
  }

  /** Calls invoke as the page does and returns the request id. */
  fun request(channel: String, vararg args: Any?): String {
    // requests starts at 0 for each test instance, so the ids req1, req2 and so on are unique
    // within one test.
    val id = "req${++requests}"
    // The arguments are sent as a JSON array string, the same shape the page passes to invoke.
    bridge.invoke(id, channel, JSONArray(args.toList()).toString())
    return id
  }

  /** Waits for the answer to a request: (ok, payload). */
  fun answer(id: String): Pair<Boolean, Any?> = await("answer to $id") {
    // The resolve call's second argument is the success flag and its last argument is the payload;
    // the first call carrying this id wins.
    calls("__androidResolve").firstOrNull { it.getString(0) == id }?.let { it.getBoolean(1) to payload(it) }
  }

  fun invoke(channel: String, vararg args: Any?): Pair<Boolean, Any?> = answer(request(channel, *args))

  fun invokeJson(channel: String, vararg args: Any?): JSONObject = invoke(channel, *args).second as JSONObject

  /** Payloads of the events sent on a channel so far. */
  fun events(channel: String): List<Any?> = calls("__androidEmit").filter { it.getString(0) == channel }.map { payload(it) }

  /**
   * Mapping an empty list to null keeps await polling until a match appears; the earliest matching
   * event is returned.
   */
  fun awaitEvent(channel: String, match: (Any?) -> Boolean = { true }): Any? =
    await("event $channel") { events(channel).filter(match).ifEmpty { null } }.first()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun <T : Any> await(what: String, find: () -> T?): T {
    // Polls every 5 ms for up to 15 seconds and idles the main looper before each try, so posted
    // callbacks run; on timeout check throws IllegalStateException.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
      idle()
      find()?.let { return it }
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      Thread.sleep(5)
    }
  }

  fun nextStarted(): Intent? {
    idle()
    // nextStartedActivity removes the intent it returns, so each call yields a later intent or
    // null.
    return shadowOf(activity).nextStartedActivity
  }

  /** The APK that the installer was started with, read back through the FileProvider's folder. */
  fun awaitInstalledApk(): File {
    val intent = await("installer") { nextStarted()?.takeIf { it.type == "application/vnd.android.package-archive" } }
    // The content URI's first path segment is taken as the folder under cacheDir and the second as
    // the file name, so downloads/Dcode.apk maps to cacheDir/downloads/Dcode.apk.
    val segments = intent.data!!.pathSegments
    return File(File(activity.cacheDir, segments[0]), segments[1])
  }

  /**
   * Registers the package with a MAIN/LAUNCHER activity so it appears installed and launchable;
   * sourceDir is the APK path reported for it.
   */
  fun installApp(pkg: String, label: String, version: String = "1.0", sourceDir: String? = null) {
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      versionName = version
      applicationInfo = ApplicationInfo().apply {
        packageName = pkg
        nonLocalizedLabel = label
        this.sourceDir = sourceDir
      }
    })
    val component = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /**
   * Keeps only scripts that start with the guarded window.<function> call. It cuts out the text
   * between the opening parenthesis and the final ");", and turns a trailing undefined into null
   * so that the argument list parses as a JSON array.
   */
  private fun calls(function: String): List<JSONArray> = RecordingWebView.scripts.toList()
    .filter { it.startsWith("window.$function && ") }
    .map { JSONArray("[" + it.substringAfter("window.$function(").removeSuffix(");").replace(Regex(", undefined$"), ", null") + "]") }

  /**
   * The last argument is itself a JSON string and is parsed a second time; a non-string last
   * argument gives a null payload.
   */
  private fun payload(call: JSONArray): Any? =
    call.opt(call.length() - 1).let { if (it is String) JSONTokener(it).nextValue() else null }
}
