package online.torravo.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.mozilla.geckoview.WebExtension

/**
 * The add-ons list: what's installed, on/off, each one's own
 * settings, and the button into addons.mozilla.org.
 */
class AddonsActivity : Screen() {

    override val screenTitle = "Add-ons"

    /**
     * The first render fills the list; onResume renders again, so the first showing builds it
     * twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    /**
     * Rebuilds on every return, so add-ons installed from the store show up without a restart.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // render() runs many times on the same body, and without clearing it each pass would stack
        // duplicate rows.
        body.removeAllViews()
        val ctx = this
        // Built-ins first, then by name
        val list = app.addons.all.sortedWith(
            compareBy({ !it.isBuiltIn }, { it.metaData.name ?: it.id })
        )

        body.addView(
            note("Firefox add-ons, the full Manifest V2 kind — uBlock Origin here is the real one, not the Lite version Chrome's rules forced on everyone else.")
        )

        // An empty list means the add-ons have not been loaded yet
        if (list.isEmpty()) {
            body.addView(note("Add-ons are still loading…"))
        }

        for (ext in list) {
            val name = ext.metaData.name ?: ext.id
            val info = buildList {
                add("v${ext.metaData.version}")
                if (ext.isBuiltIn) add("built into bork")
                if (!ext.metaData.enabled) add("off")
            }.joinToString(" · ")

            val row = Ui.row(
                ctx, name,
                R.drawable.ic_extension,
                detail = info,
                onClick = { manage(ext) }
            )
            body.addView(row)

            // Its own icon -- it can arrive late, hence the guard,
            // and the tint has to give way or a color icon arrives
            // as a blob
            ext.metaData.icon?.getBitmap(Ui.dp(ctx, 22))?.accept { bmp ->
                if (bmp != null) {
                    // Relies on Ui.row putting its icon first. The safe cast means a different
                    // layout leaves the generic icon instead of crashing.
                    val icon = row.getChildAt(0) as? ImageView
                    icon?.clearColorFilter()
                    icon?.setImageBitmap(bmp)
                }
            }
        }

        body.addView(Ui.divider(ctx))
        // The door into the add-on store, opened in the browser
        body.addView(Ui.row(ctx, "Find more add-ons",
            R.drawable.ic_search,
            detail = "addons.mozilla.org, opened in bork",
            onClick = {
                startActivity(Intent(this, BrowserActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://addons.mozilla.org/android/")))
                finish()
            }
        ))
        body.addView(Ui.row(ctx, "Check for updates",
            R.drawable.ic_reload,
            onClick = {
                Toast.makeText(ctx, "Checking…", Toast.LENGTH_SHORT).show()
                app.addons.checkForUpdates { found ->
                    Toast.makeText(ctx,
                        if (found == 0) "Everything is up to date"
                        else "$found updated", Toast.LENGTH_SHORT).show()
                    // Redraws so that updated version numbers appear in the list.
                    render()
                }
            }
        ))
    }

    /**
     * One add-on's own doings: its settings page (opened in the
     * browser), turn it on or off, or take it off.
     */
    private fun manage(ext: WebExtension) {
        val name = ext.metaData.name ?: ext.id
        // Labels and actions come from this one list, so the dialog's item index maps straight
        // back to its action.
        val actions = buildList<Pair<String, () -> Unit>> {
            // Only offered when the add-on ships a settings page
            if (ext.metaData.optionsPageUrl != null) {
                add("Settings" to {
                    startActivity(Intent(this@AddonsActivity, BrowserActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(ext.metaData.optionsPageUrl)))
                    finish()
                })
            }
            add((if (ext.metaData.enabled) "Turn off" else "Turn on") to {
                // Redraws on success and on failure alike, so the row always shows the add-on's
                // real state afterwards.
                app.addons.setEnabled(ext, !ext.metaData.enabled).accept(
                    { render() }, { render() }
                )
            })
            // Built-ins cannot be removed -- the toggle above is all
            // they offer
            if (!ext.isBuiltIn) {
                add("Remove" to {
                    // Removal is confirmed first because it cannot be undone from here.
                    MaterialAlertDialogBuilder(this@AddonsActivity)
                        .setTitle("Remove $name?")
                        .setMessage("Its settings go with it.")
                        .setPositiveButton("Remove") { _, _ ->
                            app.addons.uninstall(ext).accept(
                                { render() }, { render() }
                            )
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                })
            }
        }
        val labels = actions.map { it.first }
        MaterialAlertDialogBuilder(this)
            .setTitle(name)
            // Here i is the tapped position in labels, which matches the position in actions.
            .setItems(labels.toTypedArray()) { _, i -> actions[i].second() }
            .show()
    }
}
