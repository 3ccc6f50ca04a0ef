/*
 * Builds a bottom-sheet tab switcher whose contents are read entirely from the host through
 * Callbacks, with the tray itself holding only a snapshot list for the grid. show() assembles the
 * header, chip scroller and grid once, then calls refresh(), which re-reads the current workspace
 * and its tabs, rewrites the title, rebinds every card and rebuilds the chips. Every user action,
 * whether a swipe, close button, chip tap, menu item or move dialog, first calls a Callbacks
 * method and then either refreshes or dismisses the sheet. Workspace create, rename and delete
 * calls receive refresh as their completion, so the tray redraws only once the host reports back.
 */
package online.torravo.mobile

import android.content.Context
import android.graphics.Matrix
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The tab tray: an expanded bottom sheet listing the current workspace's tabs as cards in a two-column grid,
 * with a workspace chip switcher and new-tab buttons. A card shows a cached thumbnail if there is one,
 * otherwise a letter tile (see [Tab.thumbnail]).
 */
class TabTray(
    private val context: Context,
    private val cb: Callbacks,
) {
    /**
     * The host owns all tab and workspace state, and the tray asks for it again on every refresh
     * instead of caching it. The `after` continuations let the host finish its own work before the
     * tray redraws.
     */
    interface Callbacks {
        val workspaces: List<Workspace>
        val workspace: Workspace
        fun tabsIn(ws: Workspace): List<Tab>
        val current: Tab?
        fun switchWorkspace(ws: Workspace)
        fun newTab(private: Boolean)
        fun select(tab: Tab)
        fun close(tab: Tab)
        fun closeAll(ws: Workspace)
        fun createWorkspace(after: (Workspace) -> Unit)
        fun renameWorkspace(ws: Workspace, after: () -> Unit)
        fun deleteWorkspace(ws: Workspace, after: () -> Unit)
        fun moveTab(tab: Tab, to: Workspace)
    }

    /**
     * The tab buttons and card taps share this dialog, and dismiss it before handing control to
     * the host.
     */
    private val dialog = BottomSheetDialog(context)
    private val chips = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val grid = RecyclerView(context)
    private val title = TextView(context)
    /**
     * The adapter holds the tab list from the last refresh, and both the swipe handler and the
     * initial scroll index into it.
     */
    private val adapter = CardAdapter()

    private fun dp(v: Int) = Ui.dp(context, v)

    fun show() {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.bork_surface))
        }

        // header
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(10), dp(6), 0)
        }
        title.apply {
            textSize = 18f; setTextColor(Ui.fg(context))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        header.addView(title)
        header.addView(iconButton(R.drawable.ic_private, "New private tab") {
            dialog.dismiss(); cb.newTab(true)
        })
        header.addView(iconButton(R.drawable.ic_add, "New tab") {
            dialog.dismiss(); cb.newTab(false)
        })
        header.addView(iconButton(R.drawable.ic_menu, "More") { anchor -> more(anchor) })
        root.addView(header)

        // workspace chip scroller
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(dp(14), dp(4), dp(14), dp(6))
            clipToPadding = false
            addView(chips)
        }
        root.addView(scroll)

        // grid
        grid.layoutManager = GridLayoutManager(context, 2)
        grid.adapter = adapter
        grid.setPadding(dp(10), 0, dp(10), dp(16))
        grid.clipToPadding = false
        // swipe a card sideways to close it
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // During a removal bindingAdapterPosition can be NO_POSITION (-1), so getOrNull
                // returns null and the swipe is ignored.
                val tab = adapter.tabs.getOrNull(vh.bindingAdapterPosition) ?: return
                cb.close(tab)
                // The full rebind in refresh also redraws the slot that the swiped card left
                // empty.
                refresh()
            }
        }).attachToRecyclerView(grid)

        // This gives the grid a fixed height so it can scroll inside the sheet. For example, a
        // screen 2000 px tall yields 1560 px.
        val h = (context.resources.displayMetrics.heightPixels * 0.78f).toInt()
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h))

        dialog.setContentView(root)
        // open fully expanded
        dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed set, dragging the sheet down hides it instead of stopping at a peek
        // height.
        dialog.behavior.skipCollapsed = true

        // refresh runs before the scroll below so that adapter.tabs is filled for indexOf.
        refresh()
        dialog.show()
        // bring the current tab's card into view
        val idx = adapter.tabs.indexOf(cb.current)
        if (idx > 0) grid.scrollToPosition(idx)
    }

    private fun iconButton(res: Int, label: String, onClick: (View) -> Unit): ImageButton =
        ImageButton(context).apply {
            setImageResource(res)
            contentDescription = label
            setColorFilter(Ui.fg(context))
            background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
            setBackgroundColor(0)
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            // The lambda receives the clicked view as its argument.
            setOnClickListener { onClick(it) }
        }

    private fun more(anchor: View) {
        // The workspace is captured when the menu opens, so rename and delete act on the one named
        // in the items.
        val ws = cb.workspace
        // The list order must match the `when` branches below: 0 creates, 1 renames, 2 deletes and
        // 3 closes all.
        val items = listOf("New workspace", "Rename ${ws.name}", "Delete ${ws.name}", "Close all tabs here")
        MaterialAlertDialogBuilder(context)
            .setItems(items.toTypedArray()) { _, i ->
                when (i) {
                    0 -> cb.createWorkspace { refresh() }
                    1 -> cb.renameWorkspace(ws) { refresh() }
                    2 -> cb.deleteWorkspace(ws) { refresh() }
                    // closeAll takes no completion callback, so the tray refreshes immediately
                    // after it.
                    3 -> { cb.closeAll(ws); refresh() }
                }
            }.show()
    }

    /**
     * This rebuilds the whole tray from the host's current state. Every tab mutation made anywhere
     * in the tray ends here.
     */
    private fun refresh() {
        val ws = cb.workspace
        val tabs = cb.tabsIn(ws)
        // The suffix "s" is dropped only when exactly one tab remains. With 1 tab the title reads
        // "… · 1 tab", and with 3 it reads "… · 3 tabs".
        title.text = "${ws.name} · ${tabs.size} tab" + if (tabs.size == 1) "" else "s"

        adapter.tabs = tabs
        // The lists are not diffed, so every card is rebound.
        adapter.notifyDataSetChanged()

        // workspace switcher chips — a chip with a count, tap to switch, long-press for rename/delete
        chips.removeAllViews()
        for (w in cb.workspaces) {
            val chip = Chip(context).apply {
                text = "${w.name}  ${cb.tabsIn(w).size}"
                isCheckable = true
                // This is an identity check, so the highlight depends on cb.workspace returning
                // the same instance that appears in cb.workspaces.
                isChecked = (w === ws)
                // Each chip's listeners capture its own workspace `w`, not the workspace that was
                // current when the chip was built.
                setOnClickListener { cb.switchWorkspace(w); refresh() }
                setOnLongClickListener {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(w.name)
                        .setItems(arrayOf("Rename", "Delete")) { _, i ->
                            if (i == 0) cb.renameWorkspace(w) { refresh() } else cb.deleteWorkspace(w) { refresh() }
                        }.show()
                    true
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
            }
            chips.addView(chip)
        }
        // This trailing chip is not checkable and always sits after the workspace chips.
        chips.addView(Chip(context).apply {
            text = "+ Workspace"
            setOnClickListener { cb.createWorkspace { refresh() } }
        })
    }

    // -- cards -----------------------------------------------------------

    private inner class CardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * refresh replaces this list wholesale.
         */
        var tabs: List<Tab> = emptyList()

        override fun getItemCount() = tabs.size

        /**
         * Holders are empty, fixed-height cards, and all of their content is created in
         * onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val card = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(6), dp(6), dp(6), dp(6))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, dp(210)
                ).apply { setMargins(dp(5), dp(5), dp(5), dp(5)) }
            }
            return object : RecyclerView.ViewHolder(card) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tab = tabs[position]
            val card = holder.itemView as LinearLayout
            // Recycled holders still carry the previous tab's header and body, so they are cleared
            // before the card is rebuilt.
            card.removeAllViews()
            card.setBackgroundResource(
                if (tab === cb.current) R.drawable.bg_card_selected else R.drawable.bg_card
            )

            // header: title + close
            val head = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            if (tab.private) {
                head.addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_private)
                    setColorFilter(ContextCompat.getColor(context, R.color.bork_pink))
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(6) }
                })
            }
            head.addView(TextView(context).apply {
                text = tab.displayTitle
                textSize = 13f; setTextColor(Ui.fg(context))
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(6), 0, dp(4), 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            head.addView(ImageButton(context).apply {
                setImageResource(R.drawable.ic_close)
                setColorFilter(Ui.dim(context))
                setBackgroundColor(0)
                contentDescription = "Close tab"
                layoutParams = LinearLayout.LayoutParams(dp(32), dp(32))
                // The close button does the same as a swipe: the host closes the tab, then the
                // tray refreshes.
                setOnClickListener { cb.close(tab); refresh() }
            })
            card.addView(head)

            // body: cached preview if we have one, else a letter tile
            val body = FrameLayout(context).apply {
                // A height of 0 with weight 1 gives the body whatever card height the header
                // leaves.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                ).apply { topMargin = dp(4) }
                setBackgroundColor(ContextCompat.getColor(context, R.color.bork_bg))
                clipToOutline = true
                // Clipping to the background's outline keeps an oversized preview bitmap inside
                // the body's bounds.
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            val shot = tab.thumbnail
            // Home tabs always get the letter tile, even when a thumbnail exists.
            if (shot != null && !tab.home) {
                body.addView(ImageView(context).apply {
                    setImageBitmap(shot)
                    // fill the body, crop from the top
                    scaleType = ImageView.ScaleType.MATRIX
                    val m = Matrix()
                    // The scale fits the bitmap width to 170dp, and MATRIX draws from the
                    // top-left, so anything below the body is cut off. For example, if dp(170) is
                    // 510 px, a 1080×2000 shot scales by about 0.472 to 510×944. coerceAtLeast(1)
                    // avoids dividing by zero for an empty bitmap.
                    val s = dp(170).toFloat() / shot.width.coerceAtLeast(1)
                    m.setScale(s, s)
                    imageMatrix = m
                })
            } else {
                val host = UrlInput.host(tab.url)
                val name = if (tab.home) "bork" else tab.displayTitle
                // When the URL yields no host, the display name serves as the tile's second
                // argument.
                body.addView(Ui.letterTile(context, name, host.ifEmpty { name }, 48).also {
                    it.layoutParams = FrameLayout.LayoutParams(dp(48), dp(48), android.view.Gravity.CENTER)
                })
            }
            card.addView(body)

            // The sheet is dismissed before the host switches to the selected tab.
            card.setOnClickListener { dialog.dismiss(); cb.select(tab) }
            // long-press: move to another workspace
            card.setOnLongClickListener {
                // Workspaces are compared by id, so the tab's own workspace is never offered as a
                // target. With only one workspace, the dialog offers to create another instead.
                val others = cb.workspaces.filter { it.id != tab.workspaceId }
                if (others.isEmpty()) {
                    MaterialAlertDialogBuilder(context)
                        .setMessage("Make a second workspace to move tabs between them.")
                        .setPositiveButton("New workspace") { _, _ -> cb.createWorkspace { refresh() } }
                        .show()
                } else {
                    MaterialAlertDialogBuilder(context)
                        .setTitle("Move to workspace")
                        .setItems(others.map { it.name }.toTypedArray()) { _, i ->
                            cb.moveTab(tab, others[i]); refresh()
                        }.show()
                }
                // Returning true consumes the long-press, so the card's click listener does not
                // fire as well.
                true
            }
        }
    }
}
