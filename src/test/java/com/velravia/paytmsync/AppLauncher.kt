/*
 * Runs the real MainActivity under Robolectric on a wall-clock loop, so that both the main looper
 * and background network threads make progress, then captures the final screen.
 */
package com.velravia.paytmsync

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host's part of the README's start command, not a test (surefire runs it only when named with -Dtest):
 * saves each -Dpref.NAME=VALUE as the app's setting NAME, runs MainActivity for -Drun.seconds (60), prints the
 * app's log, and writes its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun run() {
        ShadowLog.stream = System.out
        // Uses the same file name and private mode (0) as AppPreferences, so
        // -Dpref.serverUrl=VALUE lands exactly where the app reads serverUrl.
        val settings = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("paytmsync", 0).edit()
        System.getProperties().stringPropertyNames().filter { it.startsWith("pref.") }
            .forEach { settings.putString(it.removePrefix("pref."), System.getProperty(it)) }
        // commit() writes synchronously, so the settings are in place before setup() creates the
        // activity and starts the connection.
        settings.commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The value is in seconds, so 30 puts the end 30000 ms from now; a value that is not a
        // number throws.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("run.seconds", "60").toLong()
        // Each turn runs the main-looper work due in the next 100 ms of simulated time, then
        // sleeps 100 ms of real time so background threads can deliver.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // finish() comes first so that isFinishing is true in onDestroy, which then stops the
        // client.
        controller.get().finish()
        controller.pause().stop().destroy()
    }
}
