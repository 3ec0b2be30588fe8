/*
 * Draws the single home screen from three sources: the companion client's status flows, the
 * recent-orders flow and AppPreferences. Sign-in state is kept in local Compose state, seeded from
 * the saved session, refreshed by the web screen's onSignedIn callback and cleared by logout.
 * Opening the web screen replaces the whole home layout until it closes, while the pairing dialog
 * draws over the home layout and restarts the connection when saved.
 */
package com.velravia.paytmsync.ui

import android.webkit.CookieManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velravia.paytmsync.R
import com.velravia.paytmsync.data.AppPreferences
import com.velravia.paytmsync.data.CompanionWebSocketClient
import com.velravia.paytmsync.data.RecentOrdersManager
import com.velravia.paytmsync.data.WsConnectionStatus
import com.velravia.paytmsync.ui.theme.redError
import com.velravia.paytmsync.ui.theme.textSecondary

/**
 * Recomposes whenever a collected flow emits; reads of prefs are not observable, so the merchant
 * is copied into state and updated by hand.
 */
@Composable
fun HomeScreen(prefs: AppPreferences) {
    val status by CompanionWebSocketClient.connectionStatus.collectAsState()
    val message by CompanionWebSocketClient.statusMessage.collectAsState()
    val orders by RecentOrdersManager.orders.collectAsState()
    // remember keeps these flags only while the composable stays in the composition; if the
    // activity is recreated they start again as false.
    var showSettings by remember { mutableStateOf(false) }
    var showPaytm by remember { mutableStateOf(false) }
    // The merchant name and MID as a pair when a session cookie is saved, else null; an empty name
    // or MID still counts as signed in as long as the session is set.
    fun account() = if (prefs.paytmSession.isEmpty()) null else prefs.merchantName to prefs.merchantMid
    // Read from storage only at first composition; later changes to prefs reach the screen only
    // through the assignments in logout and onSignedIn.
    var merchant by remember { mutableStateOf(account()) }
    // Clears the stored session, the merchant fields and every WebView cookie, so the next web
    // screen starts without the old session; the null argument asks for no completion callback.
    val logout = {
        prefs.paytmSession = ""
        prefs.merchantName = ""
        prefs.merchantMid = ""
        CookieManager.getInstance().removeAllCookies(null)
        merchant = null
    }

    // The early return shows the web screen alone, and the pairing dialog below is not drawn while
    // it is open.
    if (showPaytm) {
        // A finished sign-in returns home; the dashboard, opened signed in, stays open.
        PaytmWebScreen(prefs, onSignedIn = { if (merchant == null) showPaytm = false; merchant = account() }) { showPaytm = false }
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The tests reach this button by its content description, Pairing Settings.
            IconButton(onClick = { showSettings = true }, content = pairingSettingsIcon)
        }
        // Shows the raw enum name, and only CONNECTED gets the other color, so CONNECTING is also
        // drawn in redError.
        Text(status.name, color = if (status == WsConnectionStatus.CONNECTED) Color(0xFF2E7D32) else redError, fontWeight = FontWeight.Bold)
        Text(message, color = textSecondary)
        // Copied into a local val so that the smart cast to non-null holds; a delegated var cannot
        // be smart-cast.
        val signedIn = merchant
        if (signedIn == null) {
            Button(onClick = { showPaytm = true }, content = loginButtonContent)
        } else {
            Text(signedIn.first, fontWeight = FontWeight.Bold)
            Text("MID: ${signedIn.second}", color = textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Re-login clears everything first, so the web screen opens signed out and its
                // first good profile check counts as a new sign-in, which returns home.
                OutlinedButton(onClick = { logout(); showPaytm = true }, content = reLoginButtonContent)
                OutlinedButton(onClick = logout, content = logoutButtonContent)
            }
            // While signed in, the web screen loads the dashboard with the saved cookies, and its
            // onSignedIn only refreshes the merchant without closing it.
            Button(onClick = { showPaytm = true }, content = dashboardButtonContent)
        }
        Text(stringResource(R.string.recent_orders), fontWeight = FontWeight.Bold)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Orders appear newest first, as RecentOrdersManager stores them; the amount prints as
            // a Double, so 20 shows as ₹20.0, the text the UI test waits for.
            items(orders) { order ->
                Text("${order.orderId}  ₹${order.amount}", fontWeight = FontWeight.SemiBold)
                // A failed order shows its error, or an empty line when the error is null.
                if (order.isSuccess) Text(order.shortUrl, color = textSecondary) else Text(order.error ?: "", color = redError)
            }
        }
    }
    // Drawn after the column, so the dialog sits over the home layout.
    if (showSettings) PairingSettingsDialog(prefs) { showSettings = false }
}

/**
 * The edits stay in local state and reach prefs only on Save; Cancel or dismissing drops them.
 */
@Composable
private fun PairingSettingsDialog(prefs: AppPreferences, onDismiss: () -> Unit) {
    // Seeded when the dialog enters the composition, so each opening starts from the saved values.
    var serverUrl by remember { mutableStateOf(prefs.serverUrl) }
    var pairingToken by remember { mutableStateOf(prefs.pairingToken) }
    // Save stores both fields before forceReconnect, so the new dial uses the new URL and token;
    // the UI test waits for Connected & Ready after it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pairing_settings)) },
        text = {
            Column {
                OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text(stringResource(R.string.server_url)) }, singleLine = true)
                OutlinedTextField(pairingToken, { pairingToken = it }, label = { Text(stringResource(R.string.pairing_token)) }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                prefs.serverUrl = serverUrl
                prefs.pairingToken = pairingToken
                CompanionWebSocketClient.forceReconnect()
                onDismiss()
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
