package com.obvano.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): Robolectric hosts the installer, the release server stand-in answers
 * it. Not named as a test, so the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartInstaller : FlowHarness() {

    @Test
    fun start() {
        val activity = launch()
        views(activity).filterIsInstance<TextView>().forEach {
            println(if (it is Button) "[ ${it.text} ]" else it.text)
        }
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/installer.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : ${file.absolutePath}")
    }
}
