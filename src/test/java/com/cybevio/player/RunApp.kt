package com.cybevio.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybevio.player.ui.PlaylistManagementActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MakerServer
import stubs.XtreamServer
import java.io.File

/**
 * The start (README): `mvn -B -o test -Dtest=RunApp`. Starts the stand-ins on this machine, starts
 * the launcher as Android does, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        val maker = MakerServer()
        val xtream = XtreamServer()
        System.setProperty("cybevio.maker.url", maker.baseUrl())
        println("Maker stand-in: ${maker.baseUrl()}  Xtream stand-in: ${xtream.baseUrl()} (user demo, password demo123)")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(PlaylistManagementActivity::class.java, launch).setup().get()
        val deviceKey = activity.findViewById<TextView>(R.id.device_key_text)
        val status = activity.findViewById<TextView>(R.id.activation_status_text)
        val deadline = System.currentTimeMillis() + 15_000
        val qr = activity.findViewById<ImageView>(R.id.qr_code_image)
        while ((deviceKey.text.isEmpty() || status.text.endsWith("…") || qr.drawable == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        println("Screen ${activity.javaClass.simpleName}:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        xtream.stop()
        maker.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
