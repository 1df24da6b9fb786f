/*
 * The start: runs the app's MainActivity in Robolectric (the app's host here) against the stub
 * gateway, saves a screenshot of the first screen as target/start.png and prints where the stub
 * listens. Run it with: mvn -B -q test -Dtest=AppStart
 */
package com.fenvero.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvero.app.MainActivity
import com.fenvero.stubs.gateway.StubGateway
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Writes the stub gateway's addresses into the app's settings before MainActivity launches, then,
 * once the main looper idles, reports the speech engine ready and draws the window into
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        StubGateway().start().use { gateway ->
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            Host.pointAt(context, gateway)
            Host.install(context)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                Host.speechEngineReady()
                scenario.onActivity { activity -> screenshot(activity.window.decorView, File("target/start.png")) }
            }
            println("Stub gateway: ${gateway.url} (realtime service ${gateway.realtimeUrl}), access token ${gateway.accessToken}")
            println("Screenshot of the first screen: ${File("target/start.png").absolutePath}")
        }
    }

    companion object {
        /** Draws [view] into a PNG file. */
        fun screenshot(view: android.view.View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
