/*
 * Keeps the player's persistent state as string values in one SharedPreferences file. The
 * playlist, settings and media list are stored there as JSON text, media files go in a directory,
 * and the play log is a CSV file under the app's files directory. The alert and the current item
 * live only in memory. init must run before any other member that touches prefs, mediaDir or
 * logFile, since those are lateinit. The read-modify-write methods are @Synchronized on the
 * object, so concurrent saves cannot interleave.
 */
package de.cyvobex.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Zustand des Players: Name, Schlüssel, Playlist, Einstellungen, Mediathek, Alarm und Wiedergabeprotokoll. */
object Store {
    /**
     * Public lateinit: reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var mediaDir: File
    private lateinit var prefs: SharedPreferences
    private lateinit var logFile: File

    /**
     * Taken when the Store object is first loaded, not when init runs.
     */
    val startedAt = System.currentTimeMillis()
    /**
     * Volatile so readers outside the synchronized methods see the latest assignment.
     */
    @Volatile var current: JSONObject? = null
    @Volatile var reloadToken = 0L
    /**
     * Held only in memory, so an alert is lost when the process restarts.
     */
    private var alert: JSONObject? = null

    val name: String get() = read("name", "")
    val key: String get() = read("key", "")

    /** Läuft bei jedem Ds.start; Schlüssel und Namen legt nur der erste Start an. */
    @Synchronized
    fun init(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences("store", Context.MODE_PRIVATE)
        mediaDir = File(app.filesDir, "media").apply { mkdirs() }
        logFile = File(app.filesDir, "playlog.csv")
        // An empty key means first start; later calls keep the existing key and name.
        if (key.isEmpty()) {
            // 24 random bytes become 48 lowercase hex characters, two per byte.
            val k = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            // The name uses the first four key characters, so key "3fa9…" gives "Player 3FA9";
            // commit writes synchronously.
            prefs.edit().putString("key", k).putString("name", "Player " + k.take(4).uppercase()).commit()
        }
    }

    @Synchronized
    fun setName(name: String) = write("name", name)

    private fun read(k: String, def: String) = prefs.getString(k, null) ?: def

    /**
     * toString stores JSONObject and JSONArray as compact JSON text, which the readers parse back.
     */
    private fun write(k: String, v: Any) { prefs.edit().putString(k, v.toString()).commit() }

    /**
     * Parses a fresh copy on each call, so changes to it persist only through savePlaylist.
     */
    @Synchronized
    fun playlist() = JSONObject(read("playlist", """{"version":0,"items":[]}"""))

    /** Speichert die Playlist mit einer neuen, höheren Version. */
    @Synchronized
    fun savePlaylist(o: JSONObject): JSONObject {
        // Overwrites any version in o with stored version plus one, so the first save gives 1; o
        // itself is mutated.
        o.put("version", playlist().optLong("version") + 1)
        write("playlist", o)
        return o
    }

    @Synchronized
    fun settings() = JSONObject(read("settings", "{}"))

    /** Übernimmt die gegebenen Schlüssel in die gespeicherten Einstellungen. */
    @Synchronized
    fun saveSettings(o: JSONObject): JSONObject {
        val s = settings()
        // Shallow merge: stored {rotation:180,a:1} plus {a:2} gives {rotation:180,a:2}; nested
        // objects are replaced whole.
        for (k in o.keys()) s.put(k, o.get(k))
        write("settings", s)
        return s
    }

    /** Der Alarm, solange "until" in der Zukunft liegt. */
    @Synchronized
    fun alert(): JSONObject? = alert?.takeIf { it.optLong("until") > System.currentTimeMillis() }

    @Synchronized
    fun setAlert(a: JSONObject?) { alert = a }

    /**
     * Matching is case-sensitive, so callers must pass a lowercase extension; anything else yields
     * null.
     */
    fun typeFor(ext: String) = when (ext) {
        "jpg", "jpeg", "png", "gif", "webp" -> "image"
        "mp4", "webm" -> "video"
        else -> null
    }

    @Synchronized
    fun mediaList() = JSONArray(read("media", "[]"))

    /** Trägt die schon geschriebene Datei <id>.<ext> in die Mediathek ein. */
    @Synchronized
    fun registerMedia(id: String, origName: String, ext: String, type: String): JSONObject {
        // Size is read from disk, so the file must already exist; File.length gives 0 for a
        // missing file.
        val file = "$id.$ext"
        val e = JSONObject().put("id", id).put("name", origName).put("type", type).put("file", file)
            .put("size", File(mediaDir, file).length()).put("added", System.currentTimeMillis())
        // Appends without checking whether the id is already listed.
        write("media", mediaList().put(e))
        return e
    }

    @Synchronized
    fun deleteMedia(id: String): Boolean {
        val list = mediaList()
        // Returns false when no entry matches, leaving files untouched.
        val i = (0 until list.length()).firstOrNull { list.getJSONObject(it).optString("id") == id } ?: return false
        list.remove(i)
        write("media", list)
        // Deletes every file whose name before the first dot equals id.
        mediaDir.listFiles()?.filter { it.name.substringBefore('.') == id }?.forEach { it.delete() }
        return true
    }

    fun getFreeBytes() = mediaDir.usableSpace

    @Synchronized
    fun played(id: String, type: String, title: String) {
        current = JSONObject().put("id", id).put("type", type).put("title", title)
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        // Each call appends one row; the file is created on the first append.
        logFile.appendText(listOf(time, id, type, title).joinToString(",") { csv(it) } + "\n")
    }

    /**
     * The header is added on read and never written to the file, so an empty log yields just the
     * header.
     */
    @Synchronized
    fun playlog() = "time,id,type,title\n" + (if (logFile.isFile) logFile.readText() else "")

    /** Feld in Anführungszeichen, wo es Komma, Anführungszeichen oder Zeilenumbruch enthält. */
    private fun csv(v: String) =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
}
