package online.torravo.mobile

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Reads and writes one JSON file under filesDir.
 *
 * Private tabs are filtered out in save(), so they never reach the disk.
 */
class TabStore(context: Context) {

    /** Everything the tab metaphor has to persist. */
    data class Snapshot(
        val workspaces: List<Workspace>,
        val tabs: List<Tab>,
        val currentWorkspace: String?
    )

    private val file = File(context.filesDir, "tabs.json")

    /**
     * Returns null both when no file exists and when any required key is missing or malformed.
     */
    fun load(): Snapshot? {
        if (!file.exists()) return null
        return try {
            val root = JSONObject(file.readText())

            val workspaces = root.getJSONArray("workspaces").let { arr ->
                (0 until arr.length()).map { i ->
                    val w = arr.getJSONObject(i)
                    Workspace(w.getString("id"), w.getString("name")).also {
                        // optString gives "" for a missing key, so an absent or empty lastTab
                        // becomes null; save() omits the key when null.
                        it.lastTabId = w.optString("lastTab").ifEmpty { null }
                    }
                }
            }

            val tabs = root.getJSONArray("tabs").let { arr ->
                (0 until arr.length()).map { Tab.fromJson(arr.getJSONObject(it)) }
            }

            val current = root.optString("currentWorkspace").ifEmpty { null }
            Snapshot(workspaces, tabs, current)
        } catch (e: Exception) {
            // A corrupt file shouldn't brick the browser — start fresh.
            Log.e("BorkTabs", "tabs.json unreadable, starting fresh", e)
            null
        }
    }

    fun save(workspaces: List<Workspace>, tabs: List<Tab>, currentWorkspace: String?) {
        val root = JSONObject()
        // load() never reads this field.
        root.put("version", 1)
        // org.json drops the key for a null value, so load() reads it back as null through
        // ifEmpty.
        root.put("currentWorkspace", currentWorkspace)

        root.put("workspaces", JSONArray().apply {
            workspaces.forEach { w ->
                put(JSONObject().apply {
                    put("id", w.id)
                    put("name", w.name)
                    w.lastTabId?.let { put("lastTab", it) }
                })
            }
        })

        root.put("tabs", JSONArray().apply {
            // The private filter. See class doc.
            tabs.filterNot { it.private }.forEach { put(it.toJson()) }
        })

        // Write to a temp file then rename, so a crash mid-write can't leave a
        // truncated tabs.json that eats the whole session on next launch.
        try {
            val tmp = File(file.parentFile, "tabs.json.tmp")
            tmp.writeText(root.toString())
            // renameTo reports failure by returning false, not by throwing, so that case is
            // handled here by deleting the old file and renaming again.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            Log.e("BorkTabs", "could not save tabs", e)
        }
    }

    fun clear() { file.delete() }
}
