package online.torravo.mobile

import android.content.Context
import android.util.Log
import java.io.File
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebExtensionController

/**
 * Extension support: tracks the installed WebExtensions, installs the add-ons the shell
 * bundles, and routes their toolbar actions, popups and tab requests to the [Host].
 */
class Addons(private val app: BorkApplication) {

    /** One add-on the shell bundles itself. */
    data class Bundled(val id: String, val kind: Kind, val source: String)
    enum class Kind {
        /** Shipped as a packaged resource. `source` is the resource-add-on root, with a
         *  trailing slash. */
        BUILT_IN,
        /** An .xpi from the APK's assets, installed once into the profile. `source` is the
         *  asset path of the .xpi. */
        XPI,
    }

    /** What the shell provides to extensions: tabs, popups and change notifications. */
    interface Host {
        fun newTabFromAddon(url: String?, active: Boolean): GeckoSession?
        fun openUrlInNewTab(url: String)
        fun openPopup(extension: WebExtension, title: String): GeckoSession?
        fun addonsChanged()
        /** Asks whether to allow an extension with these permissions.
         *  Called only for add-ons that are neither built in nor bundled.
         *  Returns null to refuse outright, otherwise whether to grant the install. */
        fun confirmInstall(extension: WebExtension, permissions: List<String>): GeckoResult<Boolean>?
    }
    var host: Host? = null

    /**
     * Insertion-ordered, so `all` lists add-ons in first-registration order. Re-registering an id
     * replaces the value but keeps its position.
     */
    private val extensions = LinkedHashMap<String, WebExtension>()

    /** Which extensions hang something off the toolbar, and the action to call. */
    private val actions = HashMap<String, WebExtension.Action>()

    /** Ids of the bundled XPIs the shell installs itself; these skip the install prompt.
     *  Keyed by id, not URL. */
    private val quietInstalls = HashSet<String>()

    private val actionDelegate = object : WebExtension.ActionDelegate {
        override fun onBrowserAction(ext: WebExtension, session: GeckoSession?, action: WebExtension.Action) {
            // Only the global action is tracked; per-session actions are ignored.
            if (session == null) {
                actions[ext.id] = action
                host?.addonsChanged()
            }
        }

        override fun onTogglePopup(ext: WebExtension, action: WebExtension.Action): GeckoResult<GeckoSession>? =
            popup(ext, action)

        override fun onOpenPopup(ext: WebExtension, action: WebExtension.Action): GeckoResult<GeckoSession>? =
            popup(ext, action)

        private fun popup(ext: WebExtension, action: WebExtension.Action): GeckoResult<GeckoSession>? {
            // Falls back from the action title to the add-on name, then to its id.
            val title = action.title ?: ext.metaData.name ?: ext.id
            // With no host, or when the host opens nothing, the result is null and no popup is
            // shown.
            return host?.openPopup(ext, title)?.let { GeckoResult.fromValue(it) }
        }
    }

    private val tabDelegate = object : WebExtension.TabDelegate {
        // A new tab is active unless the extension explicitly asked otherwise.
        override fun onNewTab(ext: WebExtension, details: WebExtension.CreateTabDetails): GeckoResult<GeckoSession>? =
            host?.newTabFromAddon(details.url, details.active != false)?.let { GeckoResult.fromValue(it) }

        // Options pages open in a normal tab.
        override fun onOpenOptionsPage(source: WebExtension) {
            source.metaData.optionsPageUrl?.let { host?.openUrlInNewTab(it) }
        }
    }

    val all: List<WebExtension> get() = extensions.values.toList()
    fun get(id: String): WebExtension? = extensions[id]
    fun action(id: String): WebExtension.Action? = actions[id]

    /** Enabled extensions with something to click, sorted by name. */
    val withActions: List<WebExtension>
        get() = extensions.values
            .filter { actions.containsKey(it.id) && it.metaData.enabled }
            .sortedBy { (it.metaData.name ?: it.id).lowercase() }

    /**
     * Hook the controller, register what is installed and install whatever was bundled.
     */
    fun start(runtime: GeckoRuntime) {
        val ctrl: WebExtensionController = runtime.webExtensionController

        ctrl.setPromptDelegate(object : WebExtensionController.PromptDelegate {
            override fun onInstallPromptRequest(
                ext: WebExtension,
                perms: Array<String>,
                origins: Array<String>,
                dataConsent: Array<String>,
            ): GeckoResult<WebExtension.PermissionPromptResponse>? {
                // The shell's own add-ons are granted; anything else asks the host, and is
                // refused when there is no answer.
                val internal = quietInstalls.contains(ext.id) || ext.isBuiltIn
                if (internal) {
                    return GeckoResult.fromValue(WebExtension.PermissionPromptResponse(true, true, false))
                }
                // Permissions and origins are passed to the host as one list, permissions first.
                val decide = host?.confirmInstall(ext, perms.toList() + origins.toList())
                    ?: return GeckoResult.fromValue(
                        WebExtension.PermissionPromptResponse(false, false, false)
                    )
                // The host's answer decides only the first flag. Both other flags stay false on
                // this path.
                return decide.map { allow ->
                    WebExtension.PermissionPromptResponse(allow, false, false)
                }
            }

            // Permission updates are allowed for the shell's own add-ons; others ask the host.
            override fun onUpdatePrompt(
                ext: WebExtension,
                perms: Array<String>,
                origins: Array<String>,
                dataConsent: Array<String>,
            ): GeckoResult<AllowOrDeny>? =
                confirmPermissions(ext, perms, origins)

            // Optional permissions are allowed for the shell's own add-ons; others ask the host.
            override fun onOptionalPrompt(
                ext: WebExtension,
                perms: Array<String>,
                origins: Array<String>,
                dataConsent: Array<String>,
            ): GeckoResult<AllowOrDeny>? =
                confirmPermissions(ext, perms, origins)
        })

        ctrl.setAddonManagerDelegate(object : WebExtensionController.AddonManagerDelegate {
            // Every state change re-registers. register overwrites by id, so repeated calls for
            // one add-on are harmless.
            override fun onInstalled(ext: WebExtension) = register(ext)
            override fun onEnabled(ext: WebExtension) = register(ext)
            override fun onDisabled(ext: WebExtension) = register(ext)
            override fun onReady(ext: WebExtension) = register(ext)
            override fun onUninstalled(ext: WebExtension) {
                // Removing from both maps drops the add-on from `all` and `withActions`.
                extensions.remove(ext.id)
                actions.remove(ext.id)
                host?.addonsChanged()
            }
        })

        // Pick up what is already installed, then make sure the bundled ones are there.
        ctrl.list().accept({ exts ->
            val installed = exts.orEmpty()
            installed.forEach { register(it) }
            // Runs only after the list arrives, so installedIds reflects what the profile already
            // holds.
            seedDefaults(ctrl, installed.map { it.id }.toSet())
        }) { e ->
            Log.e(TAG, "listing add-ons failed", e)
        }
    }

    /** Grants further permissions to the shell's own add-ons; anything else asks the host,
     *  and is refused when there is no answer. */
    private fun confirmPermissions(
        ext: WebExtension,
        perms: Array<String>,
        origins: Array<String>,
    ): GeckoResult<AllowOrDeny> {
        // Unlike the install prompt, this also matches ids from BUNDLED. quietInstalls lives only
        // in memory and is empty after a restart, so without this check later prompts from bundled
        // XPIs would reach the host.
        val internal = ext.isBuiltIn || quietInstalls.contains(ext.id) || BUNDLED.any { it.id == ext.id }
        if (internal) return GeckoResult.fromValue(AllowOrDeny.ALLOW)
        val decide = host?.confirmInstall(ext, perms.toList() + origins.toList())
            ?: return GeckoResult.fromValue(AllowOrDeny.DENY)
        // A null answer from the host counts as DENY.
        return decide.map { allow -> if (allow == true) AllowOrDeny.ALLOW else AllowOrDeny.DENY }
    }

    /** The add-ons the shell ships for itself: resource add-ons from the APK ([Kind.BUILT_IN])
     *  and .xpi files installed into the profile ([Kind.XPI]). */
    companion object {
        private const val TAG = "BorkAddons"
        val BUNDLED = listOf(
            Bundled("uBlock0@raymondhill.net", Kind.XPI, "extensions/ublock-origin.xpi"),
            Bundled("youtubedaddy@bork", Kind.BUILT_IN, "resource://android/assets/extensions/youtubedaddy/"),
            Bundled("cyberswine@bork", Kind.BUILT_IN, "resource://android/assets/extensions/cyberswine/"),
            Bundled("addon@darkreader.org", Kind.XPI, "extensions/dark-reader.xpi"),
        )
    }

    private fun seedDefaults(ctrl: WebExtensionController, installedIds: Set<String>) {
        val prefs = app.getSharedPreferences("addons", Context.MODE_PRIVATE)
        for (def in BUNDLED) {
            when (def.kind) {
                // Resource add-ons are ensured on every start.
                Kind.BUILT_IN -> ctrl.ensureBuiltIn(def.source, def.id).accept({ ext ->
                    ext?.let { register(it) }
                }) { e -> Log.e(TAG, "built-in ${def.id} failed", e) }
                // An XPI is installed only once; a flag remembers that it was.
                Kind.XPI -> when {
                    // Found in the profile, so the flag is set without installing. Once the flag
                    // is true the XPI is never installed again, even if it is uninstalled later.
                    installedIds.contains(def.id) ->
                        prefs.edit().putBoolean(def.id, true).apply()
                    // The flag is set only from done(), which runs only after a non-null install
                    // result. An unpack or install failure leaves it false, so the XPI is retried
                    // on the next start.
                    !prefs.getBoolean(def.id, false) ->
                        installXpi(ctrl, def) { prefs.edit().putBoolean(def.id, true).apply() }
                }
            }
        }
    }

    /** Unpack the bundled .xpi from the APK and install it from an on-disk file. */
    private fun installXpi(ctrl: WebExtensionController, def: Bundled, done: () -> Unit) {
        // The cache file is named after the last path segment. For example,
        // "extensions/ublock-origin.xpi" becomes <cacheDir>/xpi/ublock-origin.xpi.
        val out = File(app.cacheDir, "xpi/${def.source.substringAfterLast('/')}")
        try {
            out.parentFile?.mkdirs()
            app.assets.open(def.source).use { src ->
                out.outputStream().use { src.copyTo(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "could not unpack ${def.source}", e)
            // Returns before quietInstalls is touched, so a failed unpack leaves no trace besides
            // the log.
            return
        }
        // Installed by the shell, not by the person — see `quietInstalls`.
        quietInstalls.add(def.id)
        ctrl.install(out.toURI().toString(), "install-from-file").accept({ ext ->
            out.delete()
            if (ext != null) {
                register(ext)
                // Bundled add-ons also run in private browsing.
                ctrl.setAllowedInPrivateBrowsing(ext, true).accept { updated ->
                    updated?.let { register(it) }
                }
                // Runs as soon as the private-browsing change is started, without waiting for its
                // result.
                done()
            }
        }) { e ->
            out.delete()
            Log.e(TAG, "installing ${def.id} failed", e)
        }
    }

    /**
     * Weak references, so closed tabs are not kept alive here. Cleared entries are pruned in
     * attachTo.
     */
    private val sessions = ArrayList<java.lang.ref.WeakReference<GeckoSession>>()

    fun register(ext: WebExtension) {
        extensions[ext.id] = ext
        ext.setActionDelegate(actionDelegate)
        ext.setTabDelegate(tabDelegate)
        // Re-bind to sessions attached *before* this add-on loaded; the controller binds per
        // (session, extension) pair.
        sessions.forEach { it.get()?.webExtensionController?.setActionDelegate(ext, actionDelegate) }
        host?.addonsChanged()
    }

    /** Call when a tab is created; binds the action delegate of every known add-on to it. */
    fun attachTo(session: GeckoSession) {
        // Drops entries whose session has been collected before adding the new one.
        sessions.removeAll { it.get() == null }
        sessions.add(java.lang.ref.WeakReference(session))
        extensions.values.forEach {
            session.webExtensionController.setActionDelegate(it, actionDelegate)
        }
    }

    fun uninstall(ext: WebExtension): GeckoResult<Void> =
        app.runtime.webExtensionController.uninstall(ext)

    fun setEnabled(ext: WebExtension, enabled: Boolean) =
        (if (enabled) app.runtime.webExtensionController.enable(ext, WebExtensionController.EnableSource.USER)
         else app.runtime.webExtensionController.disable(ext, WebExtensionController.EnableSource.USER))
            .map { updated -> updated?.also { register(it) } }

    /** Install an add-on from a URL. */
    fun install(uri: String) = app.runtime.webExtensionController.install(uri)

    /** Check every add-on that is not built in for an update, and report how many changed. */
    fun checkForUpdates(onDone: (Int) -> Unit) {
        val installed = extensions.values.filter { !it.isBuiltIn }
        // With nothing to check, no callback would ever fire, so onDone is called here directly.
        if (installed.isEmpty()) return onDone(0)
        // Both the success and the error callbacks count down, so onDone runs once, after the last
        // result. For example, with 3 add-ons where one comes back with a new version, onDone(1)
        // runs after the third result.
        var left = installed.size
        var updated = 0
        for (ext in installed) {
            app.runtime.webExtensionController.update(ext).accept(
                { next ->
                    // Only a result with a different version counts as an update.
                    if (next != null && next.metaData.version != ext.metaData.version) {
                        updated++
                        register(next)
                    }
                    if (--left == 0) onDone(updated)
                },
                { _ ->
                    if (--left == 0) onDone(updated)
                },
            )
        }
    }

    fun click(ext: WebExtension) {
        // Does nothing when the add-on has no global action.
        actions[ext.id]?.click()
    }
}
