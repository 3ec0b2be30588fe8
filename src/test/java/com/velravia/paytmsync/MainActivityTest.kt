/*
 * UI tests that launch MainActivity under Robolectric with GatewayServer and a MockWebServer as
 * the dashboard, and drive the home screen through Compose semantics. Each test points the
 * preferences at a server URL, and stop() shuts the client and both servers so that no connection
 * outlives its test.
 */
package com.velravia.paytmsync

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velravia.paytmsync.data.AppPreferences
import com.velravia.paytmsync.data.CompanionWebSocketClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val gateway = GatewayServer()
    private val paytm = MockWebServer()
    /**
     * lazy, because rule.activity exists only once the rule has launched the activity, which
     * happens after the test class is built.
     */
    private val prefs by lazy { AppPreferences(rule.activity) }

    @After fun stop() {
        CompanionWebSocketClient.stop()
        gateway.server.shutdown()
        paytm.shutdown()
    }

    /**
     * Polls the semantics tree for up to 10 s, because status text and orders arrive from
     * background threads.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The WebView sits inside AndroidView, outside Compose semantics, so it is found by a
     * depth-first walk of the view tree; waitForIdle lets the factory run first.
     */
    private fun webView(): WebView {
        fun find(view: View): WebView? =
            view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        rule.waitForIdle()
        return find(rule.activity.window.decorView)!!
    }

    @Test fun pairingSettingsSavedAndStatusFollows() {
        awaitText("Waiting for Pairing Token")
        rule.onNodeWithContentDescription("Pairing Settings").performClick()
        rule.onNodeWithText("Server URL").performTextInput(gateway.server.url("/").toString())
        rule.onNodeWithText("Pairing Token").performTextInput("tok-9")
        rule.onNodeWithText("Save").performClick()
        // Save writes prefs inside the click itself, so the token can be checked before any
        // waiting.
        assertEquals("tok-9", prefs.pairingToken)
        awaitText("Connected & Ready")
    }

    @Test fun taskOrderIsListed() {
        prefs.serverUrl = gateway.server.url("/").toString()
        prefs.pairingToken = "tok-9"
        // No session is saved, so the link fails with the not-logged-in message, and the order is
        // still listed.
        gateway.socket().send("""{"type":"TASK","task":{"taskId":"ui-1","amount":20,"orderId":"ORD-7"}}""")
        // The amount 20 is listed as the Double 20.0.
        awaitText("ORD-7  ₹20.0")
        awaitText("Not logged in to Paytm for Business")
    }

    @Test fun signInShowsMerchantOpensDashboardAndLogoutClears() {
        // The single queued answer serves the one profile check made after the page is finished by
        // hand.
        paytm.enqueue(MockResponse().setBody("""{"merchantName":"Asha Stores","mid":"MID42"}"""))
        prefs.paytmDashboardUrl = paytm.url("/").toString()
        rule.onNodeWithText("Login to Paytm for Business").performClick()
        // The cookie is set after the WebView opens, as a sign-in page would set it.
        CookieManager.getInstance().setCookie(prefs.paytmDashboardUrl, "sid=s9")
        val signIn = webView()
        // Robolectric loads no page, so onPageFinished is called directly on the UI thread to
        // start the profile check.
        rule.runOnUiThread { shadowOf(signIn).webViewClient.onPageFinished(signIn, prefs.paytmDashboardUrl) }
        awaitText("Asha Stores")
        awaitText("MID: MID42")
        // The profile call must carry exactly the WebView's cookie string, which is then what gets
        // saved as the session.
        assertEquals("sid=s9", paytm.takeRequest().getHeader("Cookie"))
        assertEquals("sid=s9", prefs.paytmSession)

        rule.onNodeWithText("Open Paytm Dashboard").performClick()
        // Opening the dashboard while signed in builds a new WebView that loads the base URL.
        assertEquals(prefs.paytmDashboardUrl, shadowOf(webView()).lastLoadedUrl)
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Logout").performClick()
        awaitText("Login to Paytm for Business")
        // The concatenation checks that all three fields are empty in one assertion.
        assertEquals("", prefs.paytmSession + prefs.merchantName + prefs.merchantMid)
    }
}
