/*
 * Reads the signed-in account's Firefox Sync addon records and installs, through app.addons, the
 * ones not present on this device. run drives everything: on the IO dispatcher, desktopAddons gets
 * an oldsync token, asks the token server for storage-node credentials, Hawk-signs each storage
 * read, and decrypts first crypto/keys with the account's sync key and then each addon record with
 * the collection key. For each id neither installed nor declined, run looks up a download URL on
 * addons.mozilla.org and installs it. Declines are remembered in the "addon-sync" preferences so
 * later runs skip them, and the running flag stops a second run from starting while one is in
 * progress.
 */
package online.torravo.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import mozilla.components.concept.sync.OAuthAccount
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension

/**
 * Installs, on mobile, the extensions in the person's Firefox Sync "addons" collection,
 * read with the account that is already signed in.
 *
 * It only runs when the addon sync setting is on.
 */
class AddonSync(private val app: BorkApplication) {

    /**
     * Only DECLINED changes stored state; after INSTALLED the id shows up in app.addons.all on the
     * next run, and after FAILED it is simply tried again next time.
     */
    enum class Outcome { INSTALLED, DECLINED, FAILED }

    /**
     * Private preferences whose only entry is the declined id set, stored under the DECLINED key.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("addon-sync", Context.MODE_PRIVATE)
    /**
     * Set for the whole of run and cleared in its finally block, so a call made while a run is in
     * progress returns at once.
     */
    private var running = false

    /**
     * Installs whatever the account has that is not installed here yet, skipping
     * what the person declined before.
     */
    suspend fun run(account: OAuthAccount) {
        // Nothing happens while another run is active, while the setting is off, or while the
        // addon host is not available.
        if (running || !app.settings.addonSync || app.addons.host == null) return
        running = true
        try {
            val wanted = withContext(Dispatchers.IO) { desktopAddons(account) }
            val installed = app.addons.all.map { it.id }.toSet()
            // declined + id builds a new set each time, so the set instance returned by
            // getStringSet is never modified in place.
            var declined = prefs.getStringSet(DECLINED, emptySet()) ?: emptySet()

            for (id in wanted) {
                // installed is a snapshot taken before the loop, so an id listed twice in wanted
                // and installed on its first pass is not skipped on its second.
                if (id in installed || id in declined) continue
                // The engine may have let go of the host since this started.
                app.addons.host ?: return
                // A null URL means the addon was not found on addons.mozilla.org; the id is
                // skipped without being recorded, so it is looked up again on the next run.
                val url = withContext(Dispatchers.IO) { amoDownloadUrl(id) } ?: continue
                when (install(url)) {
                    Outcome.DECLINED -> {
                        declined = declined + id
                        prefs.edit().putStringSet(DECLINED, declined).apply()
                    }
                    Outcome.INSTALLED, Outcome.FAILED -> Unit
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being logged as an
            // ordinary failure.
            throw e
        } catch (e: Exception) {
            // Any other failure ends the whole run; choices made for earlier ids, such as saved
            // declines, are kept.
            Log.e(TAG, "[AddonSync] failed", e)
        } finally {
            running = false
        }
    }

    /**
     * Forgets which extensions this person declined, so the next sync asks again.
     */
    fun resetDeclined() = prefs.edit().remove(DECLINED).apply()

    // --- reading the collection ------------------------------------------

    /**
     * The addon ids in the person's Firefox Sync "addons" collection.
     */
    private suspend fun desktopAddons(account: OAuthAccount): List<String> {
        // The key on the oldsync token is the account's sync key, needed below to decrypt
        // crypto/keys.
        val token = account.getAccessToken("https://identity.mozilla.com/apps/oldsync")
            ?: error("no sync token")
        val syncKey = token.key ?: error("no sync key")

        // The token server tells us where collections live.
        val idp = account.getTokenServerEndpointURL() ?: error("no token server")
        // The sync path is appended only when the endpoint does not already end with
        // /1.0/sync/1.5, ignoring trailing slashes.
        val infoUrl = if (idp.trimEnd('/').endsWith("/1.0/sync/1.5")) {
            idp.trimEnd(*charArrayOf())
        } else {
            idp.trimEnd(*charArrayOf()) + "/1.0/sync/1.5"
        }

        val info = get(URL(infoUrl), mapOf("Authorization" to "Bearer ${token.token}", "" to syncKey.kid))
        val nodeInfo = JSONObject(info)
        // api_endpoint is the base URL of the storage node; the two strings read next are the Hawk
        // credentials that sign every storage request.
        val api = nodeInfo.getString("api_endpoint").trimEnd(*charArrayOf())
        val id = nodeInfo.getString("")
        val key = nodeInfo.getString("key")

        // k is URL-safe base64 without padding; its 64 decoded bytes split into a 32-byte AES key
        // followed by a 32-byte HMAC key.
        val raw = Base64.decode(syncKey.k, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        require(raw.size == 64) { "unexpected sync key length ${raw.size}" }
        val bundle = Bundle(raw.copyOfRange(0, 32), raw.copyOfRange(32, 64))

        // Any failure while reading or decrypting the keys record propagates and ends the whole
        // run, unlike the per-record catch below.
        val keysBso = storage(api, id, key, "storage/crypto/keys")
        val keys = decrypt(JSONObject(keysBso), bundle)
        val payload = JSONObject(keys)

        // A key for the addons collection wins over the default one.
        val collections = payload.optJSONObject("collections")
        // Each key entry is a two-element array of standard base64 strings: the encryption key
        // first, then the HMAC key.
        val wrapped = collections?.optJSONArray("addons") ?: payload.getJSONArray("default")
        val collectionKey = Bundle(b64(wrapped.getString(0)), b64(wrapped.getString(1)))

        // full=1 asks for complete records rather than bare ids, and the response is a JSON array
        // of them.
        val addonsBso = storage(api, id, key, "storage/addons?full=1")
        val records = JSONArray(addonsBso)

        val installed = mutableListOf<String>()
        for (i in 0 until records.length()) {
            val record = try {
                decrypt(records.getJSONObject(i), collectionKey).let { JSONObject(it) }
            } catch (e: Exception) {
                // One unreadable record is not a reason to stop.
                Log.w(TAG, "[AddonSync] unreadable record", e)
                continue
            }
            // Tombstones and disabled addons are dropped; a record with no enabled field counts as
            // enabled.
            if (record.optBoolean("deleted")) continue
            if (!record.optBoolean("enabled", true)) continue
            // Only records whose source is missing or empty are kept.
            if (record.optString("source", "") != "") continue
            // Records with a missing or blank addonID contribute nothing.
            record.optString("addonID").takeIf { it.isNotBlank() }?.let(installed::add)
        }
        return installed
    }

    /**
     * The Hawk MAC covers the same path and query that is requested.
     */
    private fun storage(api: String, id: String, key: String, path: String): String {
        val url = URL("$api/$path")
        val auth = hawk("GET", URL("$api/$path"), id, key)
        return get(url, mapOf("Authorization" to auth))
    }

    /**
     * The HMAC is checked before any decryption, and a mismatch throws rather than returning text.
     */
    private fun decrypt(bso: JSONObject, bundle: Bundle): String {
        val envelope = JSONObject(bso.getString("payload"))
        val ciphertext = envelope.getString("ciphertext")
        val expected = envelope.getString("hmac")

        val mac = hmacSha256(bundle.hmac, ciphertext.toByteArray(Charsets.US_ASCII))
        val actual = hex(mac)
        // The expected value is lowercased so a hex digest sent in uppercase still matches.
        if (!MessageDigest.isEqual(actual.toByteArray(), expected.lowercase().toByteArray())) {
            // The HMAC is over the base64 text, not the bytes it encodes.
            error("record HMAC mismatch")
        }

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(bundle.enc, "AES"),
            IvParameterSpec(b64(envelope.getString(""))),
        )
        // doFinal strips the PKCS5 padding and throws on bad padding; the plaintext is JSON text
        // for the caller to parse.
        return String(cipher.doFinal(b64(ciphertext)), Charsets.UTF_8)
    }

    // --- Hawk --------------------------------------------------------------

    private fun hawk(method: String, url: URL, id: String, key: String): String {
        // The timestamp is in whole seconds, and the nonce is 8 fresh random bytes in base64 for
        // each request.
        val ts = System.currentTimeMillis() / 1000
        val nonce = Base64.encodeToString(ByteArray(8).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        // The query is part of the signed resource, so storage/addons?full=1 is signed including
        // ?full=1.
        val path = url.path + (url.query?.let { "?$it" } ?: "")
        // With no explicit port the scheme default is used, for example 443 for https.
        val port = if (url.port != -1) url.port else url.defaultPort
        val host = url.host.lowercase()

        // The normalized string lists version, timestamp, nonce, method, resource, host and port,
        // then empty payload-hash and ext lines and a final newline.
        val normalized = "hawk.1.header\n$ts\n$nonce\n$method\n$path\n$host\n$port\n\n\n"
        val mac = Base64.encodeToString(hmacSha256(key.toByteArray(), normalized.toByteArray()), Base64.NO_WRAP)
        return "Hawk id=\"" + id + "" + ts + "\", nonce=\"$nonce\", mac=\"$mac\""
    }

    // --- addons.mozilla.org ------------------------------------------------

    private fun amoDownloadUrl(id: String): String? = try {
        // The id is URL-encoded because addon ids may contain characters such as @ or braces, so
        // x@y becomes x%40y.
        val guid = URLEncoder.encode(id, "UTF-8")
        val addon = JSONObject(get(URL("https://addons.mozilla.org/api/v5/addons/addon/$guid/"), emptyMap()))
        // A missing field throws here and is caught below, so it yields null just like an HTTP
        // error does.
        addon.getJSONObject("current_version").getJSONObject("file").getString("url")
    } catch (e: Exception) {
        // Not every desktop addon is published on addons.mozilla.org, and for those
        // there is nothing to install and nothing to remember.
        Log.w(TAG, "[AddonSync] $id is not on addons.mozilla.org", e)
        null
    }

    /**
     * Turns the install callbacks into a suspension; each branch resumes exactly once with its
     * Outcome.
     */
    private suspend fun install(url: String): Outcome = suspendCancellableCoroutine { cont ->
        app.addons.install(url).accept(
            { cont.resume(Outcome.INSTALLED) },
            { error ->
                // -100: the person canceled the install prompt.
                val declined = error is WebExtension.InstallException && error.code == -100
                // A declined prompt is expected, so only real failures are logged as errors.
                if (!declined) Log.e(TAG, "[AddonSync] installing $url failed", error)
                cont.resume(if (declined) Outcome.DECLINED else Outcome.FAILED)
            },
        )
    }

    // --- http --------------------------------------------------------------

    private fun get(url: URL, headers: Map<String, String>): String {
        val conn = url.openConnection() as HttpURLConnection
        try {
            // Waits at most 15 seconds to connect and 30 seconds for each read.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so they can replace it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val status = conn.responseCode
            // Any status outside 2xx throws, with only host and path in the message so the query
            // is left out.
            if (status !in 200..299) error("${url.host}${url.path}: HTTP $status")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    // --- crypto ------------------------------------------------------------

    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(data)

    /**
     * Base64.DEFAULT decodes the standard alphabet with padding, unlike the URL-safe form used for
     * the sync key.
     */
    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "".format(it) }

    /**
     * Holds one AES key and its matching HMAC key for decrypting records.
     */
    private class Bundle(val enc: ByteArray, val hmac: ByteArray)

    companion object {
        private const val TAG = "bork"
        private const val DECLINED = "declined"
    }
}
