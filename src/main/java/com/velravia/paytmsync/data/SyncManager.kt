/*
 * Writes app messages to Android's log under the PaytmSync tag, which the tests read back through
 * ShadowLog.
 */
package com.velravia.paytmsync.data

import android.util.Log

object SyncManager {
    fun log(message: String) {
        Log.i("PaytmSync", message)
    }
}
