/*
 * Each test builds MainActivity through Robolectric in start() and then talks to the running
 * server over real loopback connections: HTTP through call and UDP discovery through discover.
 * call sends Store.key as x-api-key by default, so passing null or another string tests the
 * unauthorized path. Tests read Store directly to compare its values with server responses. Two
 * tests reach past plain requests: one hands DsServer.serve a proxy session with a foreign IP, and
 * another starts a JDK HttpServer as a redirect target.
 */
package de.cyvobex.player

import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/** Startet MainActivity wie die App und spricht den Server über echte Anfragen an. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Kept so tests can reach the activity and drive its lifecycle to destroy.
     */
    private lateinit var app: ActivityController<MainActivity>

    /**
     * The connection is kept so tests can read headers such as Content-Type and Content-Range
     * after the body.
     */
    private class Res(val code: Int, val body: String, val conn: HttpURLConnection) {
        fun json() = JSONObject(body)
    }

    @Before
    fun start() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The key default is evaluated per call, so it follows the current Store.key; null omits the
     * header.
     */
    private fun call(method: String, path: String, body: Any? = null, key: String? = Store.key, range: String? = null): Res {
        val c = URL("http://127.0.0.1:$HTTP_PORT$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        key?.let { c.setRequestProperty("x-api-key", it) }
        range?.let { c.setRequestProperty("Range", it) }
        if (body != null) {
            c.doOutput = true
            // ByteArray bodies go raw, as for media upload; anything else is sent as the bytes of
            // its toString, so a JSONObject goes as JSON text.
            c.outputStream.use { it.write(if (body is ByteArray) body else body.toString().toByteArray()) }
        }
        // HttpURLConnection throws from inputStream on 4xx/5xx, so error bodies come from
        // errorStream, which may be null and then gives "".
        val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
        return Res(c.responseCode, stream?.use { String(it.readBytes()) } ?: "", c)
    }

    /**
     * The 3 s soTimeout makes receive throw instead of blocking forever when no reply comes.
     */
    private fun discover(): JSONObject = DatagramSocket().use { s ->
        s.soTimeout = 3000
        val msg = "DS_DISCOVER".toByteArray()
        s.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), DISCOVERY_PORT))
        // Replies longer than 256 bytes would be cut off and fail to parse as JSON.
        val p = DatagramPacket(ByteArray(256), 256)
        s.receive(p)
        JSONObject(String(p.data, 0, p.length))
    }

    @Test
    fun startsPlayerWithServerAndWebView() {
        // Status must answer without a key.
        val status = call("GET", "/api/status", key = null)
        assertEquals(200, status.code)
        assertEquals("1.0", status.json().getString("version"))

        val activity = app.get()
        // Expects the WebView to be the first child of the content view.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Written out literally rather than built from HTTP_PORT.
        val url = "http://127.0.0.1:8080/player?device=1"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Nach einem Ladefehler lädt die Seite 3 s später erneut.
        web.loadUrl("about:blank")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "offline", url)
        // At 2.9 s the 3 s retry must not have fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        // Another 0.2 s brings the total to 3.1 s, past the delay, so the player URL is loaded
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        // Back must not finish the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The full teardown must have paused, resumed and destroyed the WebView, as the shadow
        // records.
        app.pause().stop().destroy()
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled() && shadowOf(web).wasDestroyCalled())
    }

    @Test
    fun answersDiscovery() {
        val r = discover()
        assertEquals(Store.name, r.getString("name"))
        assertEquals(HTTP_PORT, r.getInt("port"))
    }

    @Test
    fun servesPlayerPageAndLibraries() {
        for (path in listOf("/", "/player")) {
            val page = call("GET", path)
            assertEquals(200, page.code)
            assertTrue(page.body.contains("/api/display"))
        }
        assertTrue(call("GET", "/lib/qrcode.js").body.contains("QRCode"))
        val logo = call("GET", "/lib/logo.png")
        assertEquals("image/png", logo.conn.contentType)
        // The PNG signature contains the ASCII letters "PNG", so they survive decoding the body as
        // a String.
        assertTrue(logo.body.contains("PNG"))
    }

    @Test
    fun reportsStatus() {
        // Settings are saved first so status can echo the rotation.
        call("PUT", "/api/settings", JSONObject().put("rotation", 90))
        val s = call("GET", "/api/status").json()
        assertEquals(Store.name, s.getString("name"))
        // No playlist has been saved in this test, so the default version 0 is expected.
        assertEquals(0L, s.getLong("playlistVersion"))
        assertTrue(s.getLong("freeBytes") > 0)
        assertTrue(s.getLong("uptimeSec") >= 0)
        assertEquals(90, s.getInt("rotation"))
        assertTrue(s.has("ip") && s.has("current"))
    }

    @Test
    fun savesPlaylistWithHigherVersionAndNeedsKey() {
        // Exactly the default text that Store.playlist falls back to.
        assertEquals("""{"version":0,"items":[]}""", call("GET", "/api/playlist").body)
        val list = JSONObject().put("items", JSONArray().put(JSONObject().put("id", "a").put("duration", 5)))
        // PUT and POST both save, each raising the version: 1, then 2.
        assertEquals(1L, call("PUT", "/api/playlist", list).json().getLong("version"))
        assertEquals(2L, call("POST", "/api/playlist", list).json().getLong("version"))
        val stored = call("GET", "/api/playlist").json()
        assertEquals(2L, stored.getLong("version"))
        assertEquals(5, stored.getJSONArray("items").getJSONObject(0).getInt("duration"))

        // A wrong key and a missing key are both refused.
        assertEquals(401, call("PUT", "/api/playlist", list, key = "falsch").code)
        assertEquals(401, call("PUT", "/api/playlist", list, key = null).code)
    }

    @Test
    fun uploadsListsServesAndDeletesMedia() {
        // toByte wraps, so the values cycle through the 256 byte values.
        val bytes = ByteArray(1000) { it.toByte() }
        val e = call("POST", "/api/media?name=Bild.JPG", bytes).json()
        assertEquals("Bild.JPG", e.getString("name"))
        assertEquals("image", e.getString("type"))
        // The upper-case name Bild.JPG is stored with the file extension .jpg.
        assertEquals(e.getString("id") + ".jpg", e.getString("file"))
        assertEquals(1000L, e.getLong("size"))
        assertEquals(e.getString("id"), call("GET", "/api/media").let { JSONArray(it.body) }.getJSONObject(0).getString("id"))

        val media = URL("http://127.0.0.1:$HTTP_PORT/media/" + e.getString("file")).readBytes()
        assertTrue(bytes.contentEquals(media))
        // The range 10-19 is inclusive, so the server must return 206 with 10 bytes.
        val part = call("GET", "/media/" + e.getString("file"), range = "bytes=10-19")
        assertEquals(206, part.code)
        assertEquals("bytes 10-19/1000", part.conn.getHeaderField("Content-Range"))
        // Bytes 10 to 19 are below 0x80, so each decodes to one character and the length equals
        // the byte count.
        assertEquals(10, part.body.length)

        // txt is not a known media type, so the upload is rejected.
        assertEquals(400, call("POST", "/api/media?name=a.txt", bytes).code)
        val del = call("DELETE", "/api/media/" + e.getString("id"))
        assertTrue(del.json().getBoolean("deleted"))
        assertEquals(404, call("GET", "/media/" + e.getString("file")).code)
        // A second delete finds nothing: 404 with deleted false in the body.
        val again = call("DELETE", "/api/media/" + e.getString("id"))
        assertEquals(404, again.code)
        assertFalse(again.json().getBoolean("deleted"))
    }

    @Test
    fun renamesDevice() {
        // The surrounding spaces are trimmed, and discovery reports the new name too.
        assertEquals("Foyer", call("PUT", "/api/device", JSONObject().put("name", " Foyer ")).json().getString("name"))
        assertEquals("Foyer", call("GET", "/api/status").json().getString("name"))
        assertEquals("Foyer", discover().getString("name"))
        // A name of only spaces is rejected.
        assertEquals(400, call("PUT", "/api/device", JSONObject().put("name", "  ")).code)
    }

    @Test
    fun mergesSettings() {
        call("PUT", "/api/settings", JSONObject().put("rotation", 180).put("a", 1))
        // Only "a" is sent, so "rotation" must survive from the first call.
        val s = call("PUT", "/api/settings", JSONObject().put("a", 2)).json()
        assertEquals(180, s.getInt("rotation"))
        assertEquals(2, s.getInt("a"))
        assertEquals(s.toString(), call("GET", "/api/settings").body)
    }

    @Test
    fun showsAlertUntilItExpiresOrIsDeleted() {
        val a = JSONObject().put("text", "Feueralarm").put("minutes", 5).put("mode", "bar").put("size", 40)
        val saved = call("PUT", "/api/alert", a).json()
        assertEquals("bar", saved.getString("mode"))
        // The display endpoint must return the very object the PUT answered with.
        assertEquals(saved.toString(), call("GET", "/api/display").json().getJSONObject("alert").toString())
        call("DELETE", "/api/alert")
        assertTrue(call("GET", "/api/display").json().isNull("alert"))

        assertEquals(400, call("PUT", "/api/alert", JSONObject().put("text", " ")).code)
        // a.put mutates a, so this sends the same alert with minutes 0, which is rejected.
        assertEquals(400, call("PUT", "/api/alert", a.put("minutes", 0)).code)
        // Sets an already expired alert directly in Store to check that Store.alert filters it
        // out.
        Store.setAlert(saved.put("until", System.currentTimeMillis() - 1))
        assertTrue(call("GET", "/api/display").json().isNull("alert"))
    }

    @Test
    fun reloadGivesNewToken() {
        // The token from reload must show up in the display data.
        val token = call("POST", "/api/reload").json().getLong("reload")
        assertEquals(token, call("GET", "/api/display").json().getLong("reload"))
    }

    @Test
    fun givesPairingInfoOnlyToDevice() {
        // From loopback, pairing info including the key is given without a key header.
        val info = call("GET", "/api/local/info", key = null).json()
        assertEquals(Store.key, info.getString("key"))
        assertEquals(Store.name, info.getString("name"))
        assertEquals(HTTP_PORT, info.getInt("port"))

        // Dynamic proxy session: the listed methods return fixed values and all others return
        // null.
        val remote = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NanoHTTPD.IHTTPSession::class.java)) { _, m, _ ->
            when (m.name) {
                "getUri" -> "/api/local/info"
                "getMethod" -> NanoHTTPD.Method.GET
                "getRemoteIpAddress" -> "192.0.2.7"
                "getHeaders", "getParms" -> emptyMap<String, String>()
                else -> null
            }
        } as NanoHTTPD.IHTTPSession
        // The server instance is built with port 0 and never started; serve is called directly and
        // must refuse the foreign address with 403.
        assertEquals(403, DsServer(app.get(), 0).serve(remote).status.requestStatus)
    }

    @Test
    fun logsPlaysAsCsv() {
        // The title holds a comma and quotes to exercise CSV quoting.
        call("POST", "/api/local/played", JSONObject().put("id", "x1").put("type", "image").put("title", "Preise, \"neu\""))
        assertEquals("x1", call("GET", "/api/status").json().getJSONObject("current").getString("id"))
        val rows = call("GET", "/api/playlog").body.trim().lines()
        assertEquals("time,id,type,title", rows[0])
        // The quoted field is wrapped in quotes, with each inner quote doubled.
        assertTrue(rows[1].endsWith(",x1,image,\"Preise, \"\"neu\"\"\""))
        assertEquals(401, call("GET", "/api/playlog", key = null).code)
    }

    @Test
    fun proxiesHttpFollowingRedirects() {
        val remote = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // /rN leitet N-mal weiter, /r0 antwortet.
        remote.createContext("/r") {
            // /r5 gives n = 5 and answers with a redirect to /r4.
            val n = it.requestURI.path.removePrefix("/r").toInt()
            if (n > 0) { it.responseHeaders.add("Location", "/r${n - 1}"); it.sendResponseHeaders(302, -1); it.close() }
            else { it.responseHeaders.add("Content-Type", "text/plain"); it.sendResponseHeaders(200, 5); it.responseBody.use { o -> o.write("hallo".toByteArray()) } }
        }
        remote.start()
        try {
            val base = "/api/local/proxy?url=http://127.0.0.1:${remote.address.port}/r"
            // Five redirects are followed through to the final 200 response.
            val r = call("GET", base + 5)
            assertEquals(200, r.code)
            assertEquals("hallo", r.body)
            assertEquals("text/plain", r.conn.contentType)
            assertEquals(400, call("GET", "/api/local/proxy?url=file:///etc/passwd").code)
            // /r6 needs six redirects and is rejected with 400, while /r5 passed.
            assertEquals(400, call("GET", base + 6).code)
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            remote.stop(0)
        }
    }
}
