/*
 * Reduces the active network to a single label; the tests see WIFI in the PONG reply to a PING.
 */
package com.velravia.paytmsync.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkMonitor {
    /** The active network's transport: WIFI, CELLULAR, ETHERNET, VPN, OTHER, or NONE when offline. */
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "NONE"
        // No active network, or no capabilities for it, also gives NONE.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return "NONE") ?: return "NONE"
        // The checks run in this order, so a network that reports both Wi-Fi and VPN transports is
        // labelled WIFI.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "OTHER"
        }
    }
}
