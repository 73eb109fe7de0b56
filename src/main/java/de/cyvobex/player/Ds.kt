/*
 * Starts one embedded HTTP server and one UDP discovery responder per process, and keeps the
 * running server in a process-wide field so that later calls skip startup. start initialises Store
 * before it checks that field, so Store is ready on every call. Discovery is launched only after
 * the HTTP server has started without throwing. The discovery thread answers each DS_DISCOVER
 * datagram with the device name and HTTP port, and localIp reports an address clients can use.
 */
package de.cyvobex.player

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface

/** Startet den lokalen Server + UDP-Discovery einmal pro Prozess. */
object Ds {
    /**
     * Non-null only after a successful server start, and it guards against starting a second
     * server.
     */
    private var server: DsServer? = null

    fun start(ctx: Context) {
        Store.init(ctx)
        if (server != null) return
        try {
            // The server keeps the application context rather than the passed one, and
            // start(timeout, false) runs NanoHTTPD without daemon threads.
            server = DsServer(ctx.applicationContext, HTTP_PORT).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
            startDiscovery()
        } catch (e: Exception) {
            // A failed start leaves the field null, so a later call tries again, and discovery
            // stays off in that case.
            server = null
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or an empty string when
     * none exists or enumeration throws.
     */
    fun localIp(): String {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            for (i in ifaces) for (a in i.inetAddresses) {
                if (!a.isLoopbackAddress && a is Inet4Address) return a.hostAddress ?: ""
            }
        } catch (e: Exception) { }
        return ""
    }

    /** Antwortet auf DS_DISCOVER mit {name, port}. */
    private fun startDiscovery() {
        val t = Thread {
            try {
                // If binding the discovery port fails, the outer catch ends the thread quietly
                // while HTTP keeps running.
                val sock = DatagramSocket(DISCOVERY_PORT)
                sock.broadcast = true
                val buf = ByteArray(256)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    try {
                        sock.receive(p)
                        // Only the first 256 bytes of a datagram fit the buffer, and trimming lets
                        // a trailing newline still match.
                        val msg = String(p.data, 0, p.length).trim()
                        if (msg == "DS_DISCOVER") {
                            val resp = JSONObject()
                                .put("name", Store.name)
                                .put("port", HTTP_PORT)
                                .toString()
                                .toByteArray()
                            // The reply is sent to the sender's own address and port.
                            sock.send(DatagramPacket(resp, resp.size, p.address, p.port))
                        }
                    } catch (e: Exception) {
                        // Einzelner Fehler (z. B. kurzer Netzwechsel) beendet die Discovery nicht.
                        if (sock.isClosed) break
                    }
                }
            } catch (e: Exception) { /* Port belegt o.Ä. — still, HTTP läuft weiter */ }
        }
        // As a daemon, this endless receive loop does not keep the process alive.
        t.isDaemon = true
        t.name = "ds-discovery"
        t.start()
    }
}
