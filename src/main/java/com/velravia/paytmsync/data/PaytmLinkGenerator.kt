/*
 * Turns one payment request into a payment link plus per-app UPI intents by making two calls to
 * the merchant dashboard: the first creates the link, the second asks that link for its UPI deep
 * link. Both calls send the cookie string saved by the sign-in flow as their Cookie header.
 * PaytmLinkResult carries either the link fields or the error, so no exception leaves
 * createLinkWithIntents.
 */
package com.velravia.paytmsync.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** What the client sends back for a task: the link and its UPI intents, or success=false with the error. */
data class PaytmLinkResult(
    val success: Boolean,
    val shortUrl: String? = null,
    val longUrl: String? = null,
    val linkId: String? = null,
    val amount: Double? = null,
    val description: String? = null,
    val expiryDate: String? = null,
    val merchantName: String? = null,
    val mid: String? = null,
    val intentOrderId: String? = null,
    val rawDeepLink: String? = null,
    val intents: Map<String, String> = emptyMap(),
    val durationMs: Long = 0,
    val error: String? = null,
)

/** Creates payment links in the signed-in Paytm for Business account through its dashboard's API. */
object PaytmLinkGenerator {
    /**
     * One shared client serves every call, with 15 s connect and 20 s read timeouts; a slower
     * dashboard ends in an exception, which createLinkWithIntents turns into a failed result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** Each UPI app's own scheme, put in place of upi:// in the link's deep link. */
    private val appSchemes = mapOf("upi" to "upi://", "gpay" to "tez://upi/", "phonepe" to "phonepe://", "paytm" to "paytmmp://")

    /** Calls the dashboard's API with the session's cookies: GET, or POST when there is a body. */
    fun call(prefs: AppPreferences, session: String, path: String, body: JSONObject? = null): JSONObject {
        // Trailing slashes are trimmed so that a base URL saved with or without a final slash
        // joins the path without a double slash.
        val request = Request.Builder().url(prefs.paytmDashboardUrl.trimEnd('/') + path).header("Cookie", session)
        // Any body, even an empty JSONObject, turns the request into a POST of its JSON text;
        // without one the builder's default GET is sent.
        if (body != null) request.post(body.toString().toRequestBody(jsonMediaType))
        // execute() blocks until the answer arrives or a timeout throws; use closes the response
        // on both the return and the throw.
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Paytm answered HTTP ${response.code}")
            // A body that is not a JSON object makes JSONObject throw, which reaches the caller
            // just like the IOException above.
            return JSONObject(response.body!!.string())
        }
    }

    /**
     * Always returns a result with the elapsed time: success with the link fields, or
     * success=false with the message of whatever was thrown.
     */
    fun createLinkWithIntents(amount: Double, orderId: String, note: String, prefs: AppPreferences): PaytmLinkResult {
        val started = System.currentTimeMillis()
        return try {
            val session = prefs.paytmSession
            // Checked before any network call, so a signed-out app fails at once with this
            // message, which the tests expect word for word.
            if (session.isEmpty()) throw IOException("Not logged in to Paytm for Business")
            // The response must hold linkId and shortUrl; getString throws when either is absent,
            // and the whole task becomes a failure.
            val link = call(prefs, session, "/api/payment-links",
                JSONObject().put("amount", amount).put("description", note).put("orderId", orderId))
            val linkId = link.getString("linkId")
            // The empty JSONObject is there only to make this call a POST.
            val intent = call(prefs, session, "/api/payment-links/$linkId/intent", JSONObject())
            val deepLink = intent.getString("deepLink")
            PaytmLinkResult(
                success = true,
                shortUrl = link.getString("shortUrl"),
                longUrl = link.optString("longUrl").ifEmpty { null },
                linkId = linkId,
                amount = link.optDouble("amount", amount),
                description = link.optString("description", note),
                expiryDate = link.optString("expiryDate").ifEmpty { null },
                merchantName = link.optString("merchantName").ifEmpty { null },
                mid = link.optString("mid").ifEmpty { null },
                intentOrderId = intent.optString("orderId").ifEmpty { null },
                rawDeepLink = deepLink,
                intents = appSchemes.mapValues { deepLink.replaceFirst("upi://", it.value) },
                durationMs = System.currentTimeMillis() - started,
            )
        } catch (e: Exception) {
            // Failed attempts also report how long they took; the message falls back to the
            // exception's own string when it has none.
            PaytmLinkResult(false, durationMs = System.currentTimeMillis() - started, error = e.message ?: e.toString())
        }
    }
}
