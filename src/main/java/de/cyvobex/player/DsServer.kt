/*
 * Serves the player page, its static assets, stored media files and a JSON API from one NanoHTTPD
 * instance, and reads or writes all persistent state through Store. serve wraps route so that an
 * IllegalArgumentException becomes 400 and any other exception becomes 500. route tests paths in a
 * fixed order: assets and media, public reads, loopback-only /api/local endpoints, then everything
 * else under /api/ behind the x-api-key check. The helpers read size-bounded bodies, stream
 * uploads into the media directory, answer byte-range requests and fetch remote URLs for the local
 * proxy.
 */
package de.cyvobex.player

import android.content.Context
import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

// --- Konfiguration --------------------------------------------------

const val DISCOVERY_PORT = 8081

/**
 * Shared by Ds for both the server port and discovery replies, and by MainActivity for the page
 * URL.
 */
const val HTTP_PORT = 8080

/**
 * Ds.start constructs this with the application context and HTTP_PORT.
 */
class DsServer(private val ctx: Context, port: Int) : NanoHTTPD(port) {

    /**
     * Resolved on first use and reported as "?" if the package lookup fails. It is used in the
     * status response and in the proxy User-Agent.
     */
    private val appVersion: String by lazy {
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" }
        catch (_: Exception) { "?" }
    }

    /**
     * Every result from route, whether success or error JSON, passes through here. That is why all
     * responses get the same connection handling.
     */
    override fun serve(s: IHTTPSession): Response {
        val res = try {
            route(s)
        } catch (e: IllegalArgumentException) {
            json(Response.Status.BAD_REQUEST, JSONObject().put("error", e.message ?: "Ungültige Anfrage"))
        } catch (e: Exception) {
            json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.toString()))
        }
        // Marks each response to close its connection after sending instead of keeping it alive.
        res.closeConnection(true)
        return res
    }

    /**
     * Order matters. Public GET handlers for /api/playlist, /api/media and /api/settings return
     * before the key check, so only the write methods on those paths reach the protected block
     * below.
     */
    private fun route(s: IHTTPSession): Response {
        val uri = s.uri
        val m = s.method

        // ---- Oberfläche -------------------------------------------------
        if (uri == "/" || uri == "/player") {
            // The asset is read on every request, and no-store keeps clients from caching the
            // page.
            val html = ctx.assets.open("player.html").bufferedReader().use { it.readText() }
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
                .apply { addHeader("Cache-Control", "no-store") }
        }
        if (uri == "/lib/qrcode.js") {
            val js = ctx.assets.open("qrcode.min.js").bufferedReader().use { it.readText() }
            return newFixedLengthResponse(Response.Status.OK, "application/javascript; charset=utf-8", js)
        }
        if (uri == "/lib/logo.png") {
            val bytes = ctx.assets.open("logo.png").use { it.readBytes() }
            return newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(bytes), bytes.size.toLong())
        }

        // ---- Mediendateien ---------------------------------------------
        if (uri.startsWith("/media/")) {
            // Passes the raw Range header through so serveMedia can answer partial requests.
            return serveMedia(uri.removePrefix("/media/"), s.headers["range"])
        }

        // ---- Öffentliche Statusdaten -----------------------------------
        if (uri == "/api/status" && m == Method.GET) {
            // Uptime is whole seconds since Store.startedAt. A missing current item is sent as
            // JSON null so the key is always present.
            return json(Response.Status.OK, JSONObject()
                .put("name", Store.name)
                .put("version", appVersion)
                .put("playlistVersion", Store.playlist().optLong("version"))
                .put("freeBytes", Store.getFreeBytes())
                .put("uptimeSec", (System.currentTimeMillis() - Store.startedAt) / 1000)
                .put("current", Store.current ?: JSONObject.NULL)
                .put("ip", Ds.localIp())
                .put("rotation", Store.settings().optInt("rotation", 0)))
        }

        // ---- Playlist (öffentlich lesbar) ------------------------------
        if (uri == "/api/playlist" && m == Method.GET) return json(Response.Status.OK, Store.playlist())

        // Mediathek-Liste
        if (uri == "/api/media" && m == Method.GET) return jsonArr(Store.mediaList())

        // ---- Display-Poll ------------------------------------------------
        if (uri == "/api/settings" && m == Method.GET) return json(Response.Status.OK, Store.settings())
        // One poll gives the display the active alert, the settings and the reload token. The
        // token changes whenever /api/reload is called.
        if (uri == "/api/display" && m == Method.GET) {
            return json(Response.Status.OK, JSONObject()
                .put("alert", Store.alert() ?: JSONObject.NULL)
                .put("settings", Store.settings())
                .put("reload", Store.reloadToken))
        }

        // ---- Lokale APIs (nur Aufrufe vom Gerät selbst) ------------------
        if (uri.startsWith("/api/local/")) {
            // Every /api/local path is refused with 403 unless the caller's address passes
            // isLocal.
            if (!isLocal(s)) return json(Response.Status.FORBIDDEN, JSONObject().put("error", "nur lokal"))
            if (uri == "/api/local/info") {
                // The response includes Store.key, so only loopback callers can learn the key that
                // unlocks the protected APIs.
                return json(Response.Status.OK, JSONObject()
                    .put("name", Store.name)
                    .put("ip", Ds.localIp())
                    .put("port", HTTP_PORT)
                    .put("key", Store.key))
            }
            if (uri == "/api/local/played" && m == Method.POST) {
                // optString yields an empty string for any missing field, so partial bodies are
                // still recorded.
                val b = JSONObject(readBody(s))
                Store.played(b.optString("id"), b.optString("type"), b.optString("title"))
                return json(Response.Status.OK, JSONObject().put("ok", true))
            }
            if (uri == "/api/local/proxy" && m == Method.GET) {
                // A missing url parameter becomes an empty string, which proxy rejects with 400.
                return proxy(s.parms["url"] ?: "")
            }
            // Unknown local paths end here with 404 and never fall through to the key-protected
            // block.
            return json(Response.Status.NOT_FOUND, JSONObject().put("error", "nicht gefunden"))
        }

        // ---- Ab hier: geschützte APIs -----------------------------------
        if (uri.startsWith("/api/")) {
            val key = s.headers["x-api-key"] ?: ""
            // A mismatched key returns 401 before any protected handler runs.
            if (key != Store.key) return json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "Ungültiger Schlüssel"))

            if (uri == "/api/playlist" && (m == Method.PUT || m == Method.POST)) {
                // Store returns the saved playlist, and only its version is echoed back.
                val saved = Store.savePlaylist(JSONObject(readBody(s)))
                return json(Response.Status.OK, JSONObject().put("version", saved.getLong("version")))
            }
            if (uri == "/api/device" && (m == Method.PUT || m == Method.POST)) {
                val name = JSONObject(readBody(s)).optString("name", "").trim()
                // A blank or missing name is thrown so that serve answers with 400.
                if (name.isEmpty()) throw IllegalArgumentException("name fehlt")
                Store.setName(name)
                return json(Response.Status.OK, JSONObject().put("name", Store.name))
            }
            if (uri == "/api/media" && m == Method.POST) return upload(s)
            if (uri.startsWith("/api/media/") && m == Method.DELETE) {
                // The rest of the path is passed to Store as the media id, and false is reported
                // as 404.
                val ok = Store.deleteMedia(uri.removePrefix("/api/media/"))
                return json(if (ok) Response.Status.OK else Response.Status.NOT_FOUND, JSONObject().put("deleted", ok))
            }
            if (uri == "/api/settings" && (m == Method.PUT || m == Method.POST)) {
                return json(Response.Status.OK, Store.saveSettings(JSONObject(readBody(s))))
            }
            if (uri == "/api/alert" && (m == Method.PUT || m == Method.POST)) {
                val b = JSONObject(readBody(s))
                val text = b.optString("text", "").trim()
                if (text.isEmpty()) throw IllegalArgumentException("text fehlt")
                // Defaults to 30 minutes, and the allowed range of 1 to 10080 covers up to seven
                // days.
                val minutes = b.optInt("minutes", 30)
                if (minutes !in 1..10080) throw IllegalArgumentException("minutes muss zwischen 1 und 10080 liegen")
                val a = JSONObject()
                    .put("text", text.take(500))
                    .put("bg", b.optString("bg", "#B91C1C"))
                    .put("fg", b.optString("fg", "#FFFFFF"))
                    .put("mode", b.optString("mode", "full"))
                    .put("size", b.optDouble("size", 0.0))
                    .put("until", System.currentTimeMillis() + minutes * 60_000L)
                Store.setAlert(a)
                return json(Response.Status.OK, a)
            }
            if (uri == "/api/alert" && m == Method.DELETE) {
                Store.setAlert(null)
                return json(Response.Status.OK, JSONObject().put("deleted", true))
            }
            if (uri == "/api/reload" && (m == Method.POST || m == Method.PUT)) {
                // The current time in milliseconds serves as a fresh token that display polls pick
                // up.
                Store.reloadToken = System.currentTimeMillis()
                return json(Response.Status.OK, JSONObject().put("reload", Store.reloadToken))
            }
            // Wiedergabeprotokoll als CSV.
            if (uri == "/api/playlog" && m == Method.GET) {
                return newFixedLengthResponse(Response.Status.OK, "text/csv; charset=utf-8", Store.playlog())
            }
        }
        // Also reached by any unmatched /api/ path after a valid key, and by any other URI.
        return json(Response.Status.NOT_FOUND, JSONObject().put("error", "nicht gefunden"))
    }

    // ---- Helfer --------------------------------------------------------

    /**
     * Lokale APIs nur für Aufrufe vom Gerät selbst (Loopback-Adressen).
     */
    private fun isLocal(s: IHTTPSession): Boolean {
        // Compares text forms only: any 127.x IPv4 address, plus IPv6 loopback in both its short
        // and expanded spellings.
        val ip = s.remoteIpAddress ?: ""
        return ip.startsWith("127.") || ip == "::1" || ip == "0:0:0:0:0:0:0:1"
    }

    /**
     * Fetches a remote http(s) URL and returns its status, content type and body.
     */
    private fun proxy(url: String): Response {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw IllegalArgumentException("Nur http(s)-Adressen erlaubt")
        // Weiterleitungen selbst folgen, höchstens fünf Mal (die erste Anfrage und fünf weitere).
        var target = url
        // Six passes mean the first request plus up to five redirects. return@repeat moves on to
        // the next pass with the new target, and a sixth 3xx ends in the throw after the loop.
        repeat(6) {
            val c = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "DsPlayer/$appVersion")
            }
            try {
                val code = c.responseCode
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location")
                        ?: throw IllegalArgumentException("Weiterleitung ohne Ziel")
                    target = URL(URL(target), loc).toString()
                    return@repeat
                }
                val body = ByteArrayOutputStream().apply {
                    (if (code >= 400) c.errorStream else c.inputStream)?.use { inp ->
                        val buf = ByteArray(16384)
                        var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            write(buf, 0, n)
                            // Checked after each write, so reading stops with 400 once the
                            // buffered body passes 3,000,000 bytes.
                            if (size() > 3_000_000) throw IllegalArgumentException("Antwort zu groß")
                        }
                    }
                }.toByteArray()
                // An unknown status code is sent as 200, and a missing content type as text/plain.
                val status = Response.Status.lookup(code) ?: Response.Status.OK
                val type = c.contentType ?: "text/plain"
                return newFixedLengthResponse(status, type, ByteArrayInputStream(body), body.size.toLong())
            } finally {
                // Runs on every pass, including redirects, because return@repeat still leaves
                // through finally.
                c.disconnect()
            }
        }
        throw IllegalArgumentException("Zu viele Weiterleitungen")
    }

    private fun json(st: Response.IStatus, o: JSONObject) =
        newFixedLengthResponse(st, "application/json; charset=utf-8", o.toString())

    private fun jsonArr(a: JSONArray) =
        newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", a.toString())

    /**
     * A missing or non-numeric header counts as 0.
     */
    private fun contentLength(s: IHTTPSession): Long =
        s.headers["content-length"]?.toLongOrNull() ?: 0

    private fun readBody(s: IHTTPSession): String {
        val len = contentLength(s)
        // Accepts 1 to 5,000,000 bytes, so an empty or absent body is answered with 400.
        if (len !in 1..5_000_000) throw IllegalArgumentException("Body fehlt oder zu groß")
        val buf = ByteArray(len.toInt())
        var off = 0
        val inp: InputStream = s.inputStream
        while (off < buf.size) {
            // Fills the buffer until it is full or the stream ends. On an early end, only the
            // bytes actually read are decoded.
            val n = inp.read(buf, off, buf.size - off); if (n < 0) break; off += n
        }
        return String(buf, 0, off, Charsets.UTF_8)
    }

    private fun upload(s: IHTTPSession): Response {
        val name = s.parms["name"] ?: throw IllegalArgumentException("Parameter name fehlt")
        // Drops any directory part and keeps at most 120 characters. For example, "x/clip.MP4"
        // becomes "clip.MP4" with extension "mp4".
        val origName = File(name).name.take(120)
        val ext = origName.substringAfterLast('.', "").lowercase()
        // Store.typeFor decides which extensions are accepted, and null means 400.
        val type = Store.typeFor(ext) ?: throw IllegalArgumentException("Dateityp .$ext wird nicht unterstützt")
        val len = contentLength(s)
        if (len <= 0) throw IllegalArgumentException("Content-Length fehlt")
        // Requires 50,000,000 bytes of headroom, so a 10 MB upload needs more than 60 MB free. If
        // status 507 is not defined, it falls back to 500.
        if (len + 50_000_000 > Store.getFreeBytes())
            return json(Response.Status.lookup(507) ?: Response.Status.INTERNAL_ERROR,
                JSONObject().put("error", "Nicht genug Speicher"))

        // The first 12 hex characters of a random UUID serve as the stored file name and media id.
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        val target = File(Store.mediaDir, "$id.$ext")
        var remaining = len
        try {
            target.outputStream().use { out ->
                val buf = ByteArray(65536)
                val inp = s.inputStream
                while (remaining > 0) {
                    // Never reads past Content-Length, so the loop stops exactly when remaining
                    // reaches zero.
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n); remaining -= n
                }
            }
            // A stream that ends before Content-Length leaves remaining above zero, and the upload
            // is rejected.
            if (remaining > 0) throw IllegalArgumentException("Upload unvollständig")
            val entry = Store.registerMedia(id, origName, ext, type)
            return json(Response.Status.OK, entry)
        } catch (e: Exception) {
            // On any failure, removes the target and every media file whose name starts with this
            // id, then rethrows so serve picks the status.
            target.delete()
            // Alle bereits angelegten Dateien dieser ID wieder entfernen.
            Store.mediaDir.listFiles()?.filter { it.name.startsWith(id) }?.forEach { it.delete() }
            throw e
        }
    }

    // Byte-Ranges werden mit 206 (Partial Content) beantwortet.
    private fun serveMedia(file: String, range: String?): Response {
        // Taking only the last path segment keeps lookups inside the media directory.
        val f = File(Store.mediaDir, File(file).name)
        if (!f.isFile) return json(Response.Status.NOT_FOUND, JSONObject().put("error", "nicht gefunden"))
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
            ?: "application/octet-stream"
        val len = f.length()
        if (range != null && range.startsWith("bytes=")) {
            // For "bytes=100-", start is 100 and end is len-1. For "bytes=0-499" on a 300-byte
            // file, end is clamped to 299.
            val parts = range.removePrefix("bytes=").split("-")
            val start = parts[0].toLongOrNull() ?: 0
            var end = if (parts.size > 1 && parts[1].isNotEmpty()) parts[1].toLong() else len - 1
            if (end >= len) end = len - 1
            if (start <= end && start < len) {
                // Positioning the channel skips to start, and the fixed length limits the body to
                // end-start+1 bytes.
                val fis = FileInputStream(f).apply { channel.position(start) }
                return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, end - start + 1)
                    .apply { addHeader("Content-Range", "bytes $start-$end/$len"); addHeader("Accept-Ranges", "bytes") }
            }
            // A start at or past the file length gets 416, with the total size in Content-Range.
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                .apply { addHeader("Content-Range", "bytes */$len") }
        }
        // Without a usable Range header, the whole file is sent with 200 and ranges are
        // advertised.
        return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(f), len)
            .apply { addHeader("Accept-Ranges", "bytes") }
    }
}
