/*
 * Exposes each setting as a String property that reads and writes straight through to one private
 * SharedPreferences file, so every AppPreferences built on the same app sees the same values.
 */
package com.velravia.paytmsync.data

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's settings and the Paytm for Business session, kept in SharedPreferences under each property's name. */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("paytmsync", Context.MODE_PRIVATE)

    /**
     * The property's own name is the key, so renaming a property loses its stored value; a missing
     * key yields default.
     */
    private fun setting(default: String = "") = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(property.name, default) ?: default
        // apply() writes to disk later but updates memory at once, so a read right after a set
        // already sees the new value.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            prefs.edit().putString(property.name, value).apply()
    }

    var serverUrl by setting()
    var pairingToken by setting()
    var merchantName by setting()
    var merchantMid by setting()
    /** Cookie header of the signed-in Paytm for Business session; empty when signed out. */
    var paytmSession by setting()
    var paytmDashboardUrl by setting("https://dashboard.paytm.com")
}
