/*
 * Stand-in for the Android host that launches the app (README's start command): starts the
 * stand-in backend and printer, launches MainActivity under Robolectric as a launcher would,
 * types the invite code given as -Dcode=... if any, prints what the screen shows and writes a
 * screenshot of it to target/start-screen.png.
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralretix.ownerapp.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.printer.StubPrinter

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubBackend.start()
        val printer = StubPrinter()
        println("stand-in backend: https://app.vendor.example (127.0.0.1:443), stand-in printer: 127.0.0.1:${printer.port}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val code = System.getProperty("code").orEmpty()
        if (code.isNotBlank()) {
            val root = activity.window.decorView
            views(root).filterIsInstance<EditText>().first().setText(code)
            views(root).filterIsInstance<Button>().first().performClick()
            val deadline = System.currentTimeMillis() + 10_000
            // Under Robolectric the main looper runs only when idled, so this loop sleeps and
            // idles it by hand for up to 10 s until a WebView appears, while on a device the
            // looper runs by itself.
            while (views(activity.window.decorView).none { it is WebView } && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
        }
        println("screen:")
        for (view in views(activity.window.decorView)) {
            when {
                view.visibility != View.VISIBLE -> Unit
                view is EditText -> println("  [field] ${view.text.ifEmpty { view.hint }}")
                view is Button -> println("  [button${if (view.isEnabled) "" else ", off"}] ${view.text}")
                view is TextView -> println("  ${view.text}")
                view is WebView -> println("  [web page] ${shadowOf(view).lastLoadedUrl}")
            }
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        printer.close()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
