// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * An add-on as its manifest.json describes it. [read] gives one file of its package by path
 * (null when missing). Its scripts never run here: only what the engine itself does with the
 * manifest (metadata, toolbar action, popup page) happens. Enabling, disabling or changing its
 * private-browsing flag gives a new object.
 */
class WebExtension internal constructor(
    val id: String,
    val location: String,
    val isBuiltIn: Boolean,
    internal val manifest: JSONObject,
    internal val read: (String) -> ByteArray?,
    enabled: Boolean,
    allowedInPrivateBrowsing: Boolean,
) {
    /** Where the add-on's own pages live. */
    private val base = "moz-extension://${UUID.nameUUIDFromBytes(id.toByteArray())}/"
    private var actions: ActionDelegate? = null
    private var tabs: TabDelegate? = null

    /** The delegate the app set; the add-on's pages would open tabs and its options page through it. */
    val tabDelegate: TabDelegate? get() = tabs

    val metaData = MetaData(
        manifest.optString("name").ifEmpty { null },
        manifest.optString("version"),
        manifest.optString("description").ifEmpty { null },
        (manifest.optJSONObject("options_ui")?.optString("page") ?: manifest.optString("options_page"))
            .ifEmpty { null }?.let(::url),
        enabled,
        allowedInPrivateBrowsing,
        manifest.optJSONObject("icons")?.let { Image(it, read) },
    )

    internal fun url(path: String) = base + path.trimStart('/')

    internal fun copy(enabled: Boolean, allowedInPrivateBrowsing: Boolean) =
        WebExtension(id, location, isBuiltIn, manifest, read, enabled, allowedInPrivateBrowsing)

    /** A toolbar action in the manifest (browser_action, or MV3's action) is reported to [d] at once. */
    fun setActionDelegate(d: ActionDelegate?) {
        actions = d
        val a = manifest.optJSONObject("browser_action") ?: manifest.optJSONObject("action") ?: return
        val action = Action(a.optString("default_title").ifEmpty { null }, a.optString("default_popup").ifEmpty { null })
        if (d != null) post { d.onBrowserAction(this, null, action) }
    }

    fun setTabDelegate(d: TabDelegate?) {
        tabs = d
    }

    class MetaData internal constructor(
        val name: String?,
        val version: String,
        val description: String?,
        val optionsPageUrl: String?,
        val enabled: Boolean,
        val allowedInPrivateBrowsing: Boolean,
        val icon: Image?,
    )

    /** The manifest's icons, by size. */
    class Image internal constructor(private val icons: JSONObject, private val read: (String) -> ByteArray?) {
        /** The smallest icon at least [size] px (else the largest), decoded and scaled to size x size. */
        fun getBitmap(size: Int): GeckoResult<Bitmap> {
            val sizes = icons.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().toList()
            val pick = sizes.firstOrNull { it >= size } ?: sizes.lastOrNull()
            val bytes = pick?.let { read(icons.getString("$it")) }
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: return GeckoResult.fromException(IOException("no icon of $size px"))
            return GeckoResult.fromValue(Bitmap.createScaledBitmap(bitmap, size, size, true))
        }
    }

    inner class Action internal constructor(val title: String?, private val popup: String?) {
        /** With a popup page, asks the action delegate for a session and loads the page there. */
        fun click() {
            val page = url(popup ?: return)
            post { actions?.onTogglePopup(this@WebExtension, this)?.accept { it?.loadUri(page) } }
        }
    }

    interface ActionDelegate {
        fun onBrowserAction(ext: WebExtension, session: GeckoSession?, action: Action) {}
        fun onTogglePopup(ext: WebExtension, action: Action): GeckoResult<GeckoSession>? = null
        fun onOpenPopup(ext: WebExtension, action: Action): GeckoResult<GeckoSession>? = null
    }

    interface TabDelegate {
        fun onNewTab(ext: WebExtension, details: CreateTabDetails): GeckoResult<GeckoSession>? = null
        fun onOpenOptionsPage(source: WebExtension) {}
    }

    class CreateTabDetails(val url: String? = null, val active: Boolean? = null)

    class PermissionPromptResponse(
        val isPermissionsGranted: Boolean?,
        val isPrivateModeGranted: Boolean?,
        val isTechnicalAndInteractionDataGranted: Boolean?,
    )

    class InstallException(val code: Int) : Exception("add-on install failed ($code)") {
        object ErrorCodes {
            const val ERROR_USER_CANCELED = -100
        }
    }
}
