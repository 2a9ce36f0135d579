/*
 * Checks how MainActivity handles its page. It covers which asset URL is loaded for the chosen UI,
 * how link navigation is routed, and the back-press sequence that asks the page first. It also
 * covers forced logout by intent and the resume and network events forwarded to the page. Each
 * test drives the activity through the Robolectric controller. It reads results from the shadow
 * WebView, toasts, the clipboard and started intents.
 */
package com.caltador.launcher

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

class MainActivityTest : LauncherTest() {
  /**
   * The asset page the activity is expected to load; the new UI adds the #/new fragment.
   */
  private val page = "http://appassets.androidplatform.net/assets/www/index.html"

  @Test
  fun startLoadsThePageOfTheChosenUiWithTheBridge() {
    launch()
    val loaded = shadowOf(webView).lastLoadedUrl
    println("MainActivity loaded $loaded with window.AndroidLauncher = ${bridge.javaClass.simpleName}")
    assertEquals("$page#/new", loaded)
    assertTrue(webView.settings.javaScriptEnabled)

    // commit writes synchronously, so the preference is in place before the second launch, which
    // must load the page without a fragment.
    prefs.edit().putString("ui_preferences", """{"uiDefaultVersion":"old"}""").commit()
    launch()
    assertEquals(page, shadowOf(webView).lastLoadedUrl)
  }

  private fun open(url: String): Boolean {
    // A main-frame GET with a user gesture; only the URL differs between calls.
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // True means the activity took over the link instead of letting the WebView load it.
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
  }

  @Test
  fun linksStayOnTheAssetHostOrLeaveThePage() {
    launch()
    // Links to the asset page itself and data URLs stay inside the WebView.
    assertFalse(open("$page#/new/apps"))
    assertFalse(open("data:text/plain,hi"))

    // Web links outside the asset host leave through an intent that carries the same URI.
    assertTrue(open("https://example.org/help"))
    assertEquals(Uri.parse("https://example.org/help"), nextStarted()!!.data)

    // tel links are copied to the clipboard, with a toast, instead of starting a dialer.
    assertTrue(open("tel:4008001234"))
    val clipboard = activity.getSystemService(ClipboardManager::class.java)
    assertEquals("4008001234", clipboard!!.primaryClip!!.getItemAt(0).text)
    assertEquals("已复制联系电话：4008001234", ShadowToast.getTextOfLatestToast())

    // Other schemes are consumed without starting any activity.
    assertTrue(open("weixin://dl/chat"))
    assertNull(nextStarted())
  }

  private fun pressBack(pageAnswer: String) {
    // Back asks the page through evaluateJavascript; passing the callback a JSON-encoded string
    // stands in for the page's reply.
    activity.onBackPressedDispatcher.onBackPressed()
    shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
  }

  @Test
  fun backClosesOverlaysThenGoesBackThenExitsOnDoublePress() {
    launch()
    // handled means the page dealt with the press itself, so the WebView must not go back.
    pressBack("\"handled\"")
    assertEquals(0, shadowOf(webView).goBackInvocations)

    @Suppress("DEPRECATION") shadowOf(webView).setCanGoBack(true)
    pressBack("\"exit\"")
    assertEquals(1, shadowOf(webView).goBackInvocations)

    @Suppress("DEPRECATION") shadowOf(webView).setCanGoBack(false)
    // With no history, the first exit press only shows the toast; the second one finishes the
    // activity.
    pressBack("\"exit\"")
    assertEquals("再滑一次退出智源启动器", ShadowToast.getTextOfLatestToast())
    assertFalse(activity.isFinishing)
    pressBack("\"exit\"")
    assertTrue(activity.isFinishing)
  }

  private fun saveLogin() = prefs.edit()
    .putString("general_preferences", """{"theme":"blue","savedLoginData":{"token":"t1"}}""").commit()

  private fun logoutIntent() = Intent(context, MainActivity::class.java)
    .putExtra("dbit_force_logout", true).putExtra("dbit_logout_reason", "账号已在其他设备登录")

  @Test
  fun forcedLogoutClearsTheSavedLoginOnLaunchAndOnNewIntent() {
    saveLogin()
    launch(logoutIntent())
    assertEquals("$page#/new/login", shadowOf(webView).lastLoadedUrl)
    // Only savedLoginData is removed; the other keys in the stored JSON stay.
    assertEquals("""{"theme":"blue"}""", prefs.getString("general_preferences", null))
    assertEquals("账号已在其他设备登录", ShadowToast.getTextOfLatestToast())
    // The logout extras are removed from the intent, so they cannot trigger a second logout.
    assertFalse(activity.intent.hasExtra("dbit_force_logout"))

    saveLogin()
    val again = logoutIntent()
    // While running, a new logout intent switches the hash by script rather than loading the page
    // again.
    controller.newIntent(again)
    idle()
    assertFalse(JSONObject(prefs.getString("general_preferences", null)!!).has("savedLoginData"))
    assertTrue(RecordingWebView.scripts.last().contains("window.location.hash = '#/new/login'"))
    assertFalse(again.hasExtra("dbit_logout_reason"))
  }

  @Test
  fun resumesAndNetworkChangesReachThePage() {
    launch()
    assertTrue(events("android-app-resumed").isEmpty())
    // The resume during launch emits nothing; only a resume after a pause reaches the page.
    controller.pause().resume()
    assertEquals(1, events("android-app-resumed").size)

    val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
    // Reports a network as available to every registered callback, which must emit an online
    // event.
    connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
    val online = awaitEvent("android-network-changed") as JSONObject
    assertTrue(online.getBoolean("online"))
  }
}
