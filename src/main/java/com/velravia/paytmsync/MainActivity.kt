/*
 * Starts the companion connection with the stored settings and shows HomeScreen over the same
 * AppPreferences instance. The connection is stopped only when the activity is really finishing,
 * so a rotation or other recreation leaves it running.
 */
package com.velravia.paytmsync

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.velravia.paytmsync.data.AppPreferences
import com.velravia.paytmsync.data.CompanionWebSocketClient
import com.velravia.paytmsync.ui.HomeScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        CompanionWebSocketClient.start(this, prefs)
        setContent { MaterialTheme { Surface { HomeScreen(prefs) } } }
    }

    override fun onDestroy() {
        if (isFinishing) CompanionWebSocketClient.stop()
        super.onDestroy()
    }
}
