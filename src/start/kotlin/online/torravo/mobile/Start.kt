package online.torravo.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start (`mvn -B -Pstart test [-Durl=...]`): Robolectric, the host, creates BorkApplication
 * and starts the manifest's launcher activity (with ACTION_VIEW when a URL is given), runs the main
 * looper, prints what the window shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val url = System.getProperty("url").orEmpty()
        val intent = if (url.isBlank()) launch else Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(launch.component)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as BrowserActivity
        ShadowLooper.idleMainLooper()

        val tiles = activity.findViewById<RecyclerView>(R.id.tiles)
        val titles = (0 until tiles.childCount).map { i ->
            val cell = tiles.getChildAt(i) as ViewGroup
            (cell.getChildAt(cell.childCount - 1) as TextView).text
        }
        println("address bar: " + activity.findViewById<TextView>(R.id.url).text)
        println("tab: " + activity.current?.url + " — " + activity.current?.title)
        println("tabs: " + activity.workspaces.sumOf { activity.tabsIn(it).size })
        println("tiles: " + titles.joinToString(", "))

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/start.png")
    }
}
