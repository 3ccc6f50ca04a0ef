/*
 * Builds settings-screen views in code: every helper takes a Context and returns a new view sized
 * in density-independent pixels through dp. row is the base for clickable lines, and switchRow
 * reuses it by appending a switch after the weighted text column. Colours come from theme colour
 * resources through fg, dim and ContextCompat, except in letterTile, which picks from a fixed
 * palette keyed by the host string.
 */
package online.torravo.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Small view-building helpers: columns, settings-style rows, switches,
 * headers, dividers and letter tiles.
 */
object Ui {
    /**
     * Converts dp to pixels using the display density and truncates toward zero, so at density
     * 2.625, 22 dp gives 57.75 and then 57 px.
     */
    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    /** The active theme's foreground colour. */
    fun fg(context: Context): Int = ContextCompat.getColor(context, R.color.bork_fg)

    /**
     * Secondary text colour, used for a row's detail line.
     */
    fun dim(context: Context): Int = ContextCompat.getColor(context, R.color.bork_dim)

    /** A framework ripple, so tapped rows acknowledge the touch. */
    private fun ripple(context: Context) = TypedValue().let {
        // Resolving with reference following on yields the drawable resource id behind the theme
        // attribute, which the next line loads; every row calls this for its own background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        ContextCompat.getDrawable(context, it.resourceId)
    }

    fun column(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * One settings row: an optional icon, a title and an optional detail line.
     * The whole row is the touch target.
     */
    fun row(
        context: Context,
        label: String,
        icon: Int? = null,
        bitmap: Bitmap? = null,
        detail: String? = null,
        onClick: (() -> Unit)? = null,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 52)
        setPadding(dp(context, 20), dp(context, 6), dp(context, 16), dp(context, 6))
        background = ripple(context)

        // The icon slot is added only when there is an image, and a bitmap wins over a resource
        // id, so the non-null assertion on icon is reached only when icon was given.
        if (icon != null || bitmap != null) {
            addView(ImageView(context).apply {
                if (bitmap != null) setImageBitmap(bitmap) else setImageResource(icon!!)
                // Bitmaps keep their own colours; resource icons take the theme colour.
                if (bitmap == null) setColorFilter(fg(context))
                // A fixed 22 dp square with a 20 dp gap before the text.
                layoutParams = LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)).apply {
                    marginEnd = dp(context, 20)
                }
            })
        }

        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 makes the text column take all the space left over, which
            // pushes anything added after it, such as switchRow's switch, to the trailing edge.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            val title = TextView(context).apply {
                text = label
                setTextColor(fg(context))
                textSize = 16f
                maxLines = 2
            }
            addView(title)
            // A null or blank detail adds no second line, so the row shows only its title.
            if (!detail.isNullOrBlank()) {
                addView(TextView(context).apply {
                    text = detail
                    setTextColor(dim(context))
                    textSize = 13f
                    maxLines = 2
                })
            }
        })

        // Without onClick the row keeps its ripple background but gets no listener.
        if (onClick != null) setOnClickListener { onClick() }
    }

    /** A row with a trailing switch. Tapping the row toggles the switch. */
    fun switchRow(
        context: Context,
        label: String,
        detail: String? = null,
        checked: Boolean,
        onChange: (Boolean) -> Unit,
    ): LinearLayout {
        val switch = MaterialSwitch(context).apply {
            isChecked = checked
            // The listener is set after the initial isChecked, so building the row does not call
            // onChange; later changes from a direct tap or a row tap both go through this one
            // listener.
            setOnCheckedChangeListener { _, value -> onChange(value) }
        }
        // A row tap calls toggle, which flips isChecked and so fires the listener above.
        return row(context, label, detail = detail) { switch.toggle() }.apply { addView(switch) }
    }

    /** A small caption above a group of rows. */
    fun header(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.bork_accent))
        textSize = 13f
        setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 6))
    }

    /** A faint between-group rule. */
    fun divider(context: Context): View = View(context).apply {
        // The height is 1 raw pixel, not dp, so the rule stays a hairline at every density.
        setBackgroundColor(ContextCompat.getColor(context, R.color.bork_line))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = dp(context, 6); bottomMargin = dp(context, 6) }
    }

    /** A rounded letter tile in a colour hashed off the host. */
    fun letterTile(context: Context, label: String, host: String, sizeDp: Int): TextView {
        val palette = intArrayOf(
            0xFF0A84FF.toInt(), 0xFFFF4AA2.toInt(), 0xFF30D158.toInt(), 0xFFFF9F0A.toInt(),
            0xFFBF5AF2.toInt(), 0xFF64D2FF.toInt(), 0xFFFF453A.toInt(), 0xFFFFD60A.toInt(),
        )
        // floorMod keeps the index in 0..7 even for negative hash codes, so a hash of -3 maps to
        // slot 5. The same host always gets the same colour.
        val colour = palette[Math.floorMod(host.hashCode(), palette.size)]
        // Takes the label's first non-space character, then the host's first character, then '?'.
        val letter = (label.trim().firstOrNull() ?: host.firstOrNull() ?: '?').uppercase()
        return TextView(context).apply {
            text = letter
            gravity = Gravity.CENTER
            // textSize is in sp, so a 48 dp tile gets 20 sp text.
            textSize = sizeDp / 2.4f
            setTextColor(0xFF050506.toInt())
            background = GradientDrawable().apply {
                // Integer division: a 48 dp tile gets a 12 dp radius, and a 30 dp tile gets 7 dp.
                cornerRadius = dp(context, sizeDp / 4).toFloat()
                setColor(colour)
            }
            layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        }
    }
}
