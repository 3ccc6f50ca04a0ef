// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URL
import java.util.zip.ZipFile
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension.InstallException

/**
 * Installs and keeps add-ons. An installed .xpi is copied into the profile
 * (filesDir/gecko-profile/extensions/<id>.xpi) with its source and flags in extensions.json, so
 * the next runtime lists it again; built-ins are read from the app's assets each start and only
 * their flags are kept.
 */
class WebExtensionController internal constructor(private val context: Context) {
    private var prompts: PromptDelegate? = null
    private var addons: AddonManagerDelegate? = null
    private val dir = File(context.filesDir, "gecko-profile/extensions")
    private val stateFile = File(context.filesDir, "gecko-profile/extensions.json")

    /** By id: "source" (the install URL), "enabled", "private", "builtIn". */
    private val state by lazy { runCatching { JSONObject(stateFile.readText()) }.getOrElse { JSONObject() } }

    /** By id: what the profile holds, then what this runtime installs or ensures. */
    private val installed by lazy {
        LinkedHashMap<String, WebExtension>().apply {
            for (id in state.keys()) {
                val s = state.getJSONObject(id)
                if (!s.optBoolean("builtIn")) runCatching { put(id, read(s.getString("source"), false, id, zip(File(dir, "$id.xpi")))) }
            }
        }
    }

    fun setPromptDelegate(d: PromptDelegate?) {
        prompts = d
    }

    fun setAddonManagerDelegate(d: AddonManagerDelegate?) {
        addons = d
    }

    fun list(): GeckoResult<List<WebExtension>> = later { installed.values.toList() }

    /** [uri] is `resource://android/assets/<folder>/`, a folder of the app's assets holding the add-on. */
    fun ensureBuiltIn(uri: String, id: String?): GeckoResult<WebExtension> = later {
        if (!uri.startsWith("resource://android/assets/")) throw IOException("not a built-in location: $uri")
        val root = uri.removePrefix("resource://android/assets/").trim('/')
        val files = { path: String -> runCatching { context.assets.open("$root/${path.trimStart('/')}").use { it.readBytes() } }.getOrNull() }
        read(uri, true, id, files).also { installed[it.id] = it }
    }

    /** Installs the .xpi at [uri] (file: or http(s):) once the prompt delegate grants its permissions. */
    fun install(uri: String, installMethod: String? = null): GeckoResult<WebExtension> {
        val result = GeckoResult<WebExtension>()
        post {
            try {
                val (tmp, ext) = stage(uri)
                val (perms, origins) = permissions(ext)
                val answer = prompts?.onInstallPromptRequest(ext, perms, origins, dataConsent(ext))
                    ?: GeckoResult.fromValue<WebExtension.PermissionPromptResponse>(null)
                answer.accept({ r ->
                    if (r?.isPermissionsGranted == true) {
                        val kept = keep(tmp, ext, true, r.isPrivateModeGranted == true)
                        report { onInstalled(kept); onReady(kept) }
                        result.complete(kept)
                    } else {
                        tmp.delete()
                        result.completeExceptionally(InstallException(InstallException.ErrorCodes.ERROR_USER_CANCELED))
                    }
                }) { e -> tmp.delete(); result.completeExceptionally(e) }
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return result
    }

    fun setAllowedInPrivateBrowsing(ext: WebExtension, allowed: Boolean): GeckoResult<WebExtension> =
        later { change(ext, ext.metaData.enabled, allowed) }

    fun enable(ext: WebExtension, source: Int): GeckoResult<WebExtension> =
        later { change(ext, true, ext.metaData.allowedInPrivateBrowsing).also { report { onEnabled(it) } } }

    fun disable(ext: WebExtension, source: Int): GeckoResult<WebExtension> =
        later { change(ext, false, ext.metaData.allowedInPrivateBrowsing).also { report { onDisabled(it) } } }

    fun uninstall(ext: WebExtension): GeckoResult<Void> = later {
        checkNotNull(installed.remove(ext.id)) { "${ext.id} is not installed" }
        File(dir, "${ext.id}.xpi").delete()
        state.remove(ext.id)
        save()
        report { onUninstalled(ext) }
        null
    }

    /**
     * Reads the add-on again from its install URL: the newer one when the version there is higher
     * (asking onUpdatePrompt first when it wants more permissions), else null.
     */
    fun update(ext: WebExtension): GeckoResult<WebExtension> {
        val result = GeckoResult<WebExtension>()
        post {
            try {
                check(installed.containsKey(ext.id)) { "${ext.id} is not installed" }
                val source = state.optJSONObject(ext.id)?.optString("source")
                if (ext.isBuiltIn || source.isNullOrEmpty()) return@post result.complete(null)
                val (tmp, next) = stage(source)
                if (next.id != ext.id || newer(next.metaData.version, ext.metaData.version) <= 0) {
                    tmp.delete()
                    return@post result.complete(null)
                }
                val (perms, origins) = permissions(next)
                val (oldPerms, oldOrigins) = permissions(ext)
                val added = (perms.toSet() - oldPerms.toSet()).toTypedArray() to (origins.toSet() - oldOrigins.toSet()).toTypedArray()
                val answer = if (added.first.isEmpty() && added.second.isEmpty()) GeckoResult.fromValue(AllowOrDeny.ALLOW)
                else prompts?.onUpdatePrompt(ext, added.first, added.second, dataConsent(next)) ?: GeckoResult.fromValue(AllowOrDeny.DENY)
                answer.accept({ allow ->
                    if (allow == AllowOrDeny.ALLOW) {
                        val kept = keep(tmp, next, ext.metaData.enabled, ext.metaData.allowedInPrivateBrowsing)
                        report { onInstalled(kept) }
                        result.complete(kept)
                    } else {
                        tmp.delete()
                        result.completeExceptionally(InstallException(InstallException.ErrorCodes.ERROR_USER_CANCELED))
                    }
                }) { e -> tmp.delete(); result.completeExceptionally(e) }
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return result
    }

    /** Runs [work] on the main looper's next turn; what it returns, or throws, completes the result. */
    private fun <T> later(work: () -> T?): GeckoResult<T> {
        val result = GeckoResult<T>()
        post {
            val value = try {
                work()
            } catch (e: Exception) {
                return@post result.completeExceptionally(e)
            }
            result.complete(value)
        }
        return result
    }

    private fun report(event: AddonManagerDelegate.() -> Unit) = post { addons?.event() }

    /** Reads the add-on in [files]; its id is [id], else the manifest's gecko id. Flags come from the state. */
    private fun read(location: String, builtIn: Boolean, id: String?, files: (String) -> ByteArray?): WebExtension {
        val manifest = JSONObject(String(files("manifest.json") ?: throw IOException("no manifest.json in $location")))
        val extId = id ?: gecko(manifest)?.optString("id")?.ifEmpty { null } ?: throw IOException("no add-on id in $location")
        val s = state.optJSONObject(extId)
        return WebExtension(extId, location, builtIn, manifest, files, s?.optBoolean("enabled", true) ?: true, s?.optBoolean("private") ?: false)
    }

    private fun zip(file: File) = { path: String ->
        runCatching { ZipFile(file).use { z -> z.getEntry(path.trimStart('/'))?.let { z.getInputStream(it).use { s -> s.readBytes() } } } }.getOrNull()
    }

    /** Fetches the .xpi at [source] into a staging file of the profile and reads it. */
    private fun stage(source: String): Pair<File, WebExtension> {
        val bytes = when (URI(source).scheme) {
            "file" -> File(URI(source)).readBytes()
            "http", "https" -> URL(source).openStream().use { it.readBytes() }
            else -> throw IOException("cannot install from $source")
        }
        val tmp = File.createTempFile("staged", ".xpi", dir.apply { mkdirs() })
        tmp.writeBytes(bytes)
        return tmp to try {
            read(source, false, null, zip(tmp))
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
    }

    /** Moves the staged [tmp] to the add-on's place in the profile, records it and registers it. */
    private fun keep(tmp: File, ext: WebExtension, enabled: Boolean, private: Boolean): WebExtension {
        val file = File(dir, "${ext.id}.xpi")
        tmp.copyTo(file, overwrite = true)
        tmp.delete()
        state.put(ext.id, JSONObject().put("source", ext.location).put("enabled", enabled).put("private", private))
        save()
        return read(ext.location, false, ext.id, zip(file)).also { installed[it.id] = it }
    }

    /** A changed copy of an installed add-on, replacing it; its flags are recorded. */
    private fun change(ext: WebExtension, enabled: Boolean, private: Boolean): WebExtension {
        check(installed.containsKey(ext.id)) { "${ext.id} is not installed" }
        val s = state.optJSONObject(ext.id) ?: JSONObject().put("builtIn", true)
        state.put(ext.id, s.put("enabled", enabled).put("private", private))
        save()
        return ext.copy(enabled, private).also { installed[it.id] = it }
    }

    private fun save() {
        stateFile.parentFile?.mkdirs()
        stateFile.writeText(state.toString())
    }

    private fun gecko(manifest: JSONObject) =
        (manifest.optJSONObject("browser_specific_settings") ?: manifest.optJSONObject("applications"))?.optJSONObject("gecko")

    private fun strings(o: JSONObject?, key: String) =
        o?.optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()

    /** The manifest's permissions split into API permissions and host origins. */
    private fun permissions(ext: WebExtension): Pair<Array<String>, Array<String>> {
        val all = strings(ext.manifest, "permissions") + strings(ext.manifest, "host_permissions")
        val (origins, perms) = all.partition { "://" in it || it == "<all_urls>" }
        return perms.toTypedArray() to origins.toTypedArray()
    }

    private fun dataConsent(ext: WebExtension) =
        strings(gecko(ext.manifest)?.optJSONObject("data_collection_permissions"), "required").toTypedArray()

    /** Compares dotted versions part by part: the number first, then what follows it. */
    private fun newer(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { "0" }
            val q = y.getOrElse(i) { "0" }
            val c = compareValuesBy(p, q, { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }, { it.dropWhile(Char::isDigit) })
            if (c != 0) return c
        }
        return 0
    }

    object EnableSource {
        const val USER = 1
        const val APP = 2
    }

    interface PromptDelegate {
        fun onInstallPromptRequest(
            ext: WebExtension, perms: Array<String>, origins: Array<String>, dataConsent: Array<String>,
        ): GeckoResult<WebExtension.PermissionPromptResponse>? = null

        fun onUpdatePrompt(
            ext: WebExtension, perms: Array<String>, origins: Array<String>, dataConsent: Array<String>,
        ): GeckoResult<AllowOrDeny>? = null

        fun onOptionalPrompt(
            ext: WebExtension, perms: Array<String>, origins: Array<String>, dataConsent: Array<String>,
        ): GeckoResult<AllowOrDeny>? = null
    }

    interface AddonManagerDelegate {
        fun onInstalled(ext: WebExtension) {}
        fun onEnabled(ext: WebExtension) {}
        fun onDisabled(ext: WebExtension) {}
        fun onReady(ext: WebExtension) {}
        fun onUninstalled(ext: WebExtension) {}
    }
}
