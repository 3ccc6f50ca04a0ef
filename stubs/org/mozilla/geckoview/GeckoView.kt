// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/** The view that shows one session. It draws only its own background: pages are not rendered. */
class GeckoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var shown: GeckoSession? = null

    /** The session shown, if any. */
    val session: GeckoSession? get() = shown

    fun setSession(session: GeckoSession) {
        shown = session
    }

    /** Detaches the session and hands it back. */
    fun releaseSession(): GeckoSession? = shown.also { shown = null }

    /** What the view shows now, at its size (at least 1x1). */
    fun capturePixels(): GeckoResult<Bitmap> {
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return GeckoResult.fromValue(bitmap)
    }
}
