/*
 * Stand-in for the servers the app talks to, which can't be reached here: the app's API, the server
 * list, the IP lookup (http://ip-api.com/json, reached through the JVM's http.proxyHost/proxyPort)
 * and the store's version of a package. Every answer is computed from data.json and the request.
 * Each VPN server of the data gets a TCP port on this machine: open when the data marks it up,
 * closed (refusing connections) when it is down. Only the JDK, and Gson for the JSON.
 */
package stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections

class StubServer(val port: Int = 8089, dataFile: File = File("stubs/host/data.json")) : Closeable {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val servers = data.getAsJsonArray("servers").map { it.asJsonObject }
    private val loopback = InetAddress.getLoopbackAddress()
    private val listeners = ArrayList<ServerSocket>()
    private val held = Collections.synchronizedList(ArrayList<Socket>())
    private val ports = HashMap<String, Int>()
    private val http = HttpServer.create(InetSocketAddress(loopback, port), 0)

    init {
        for (server in servers) {
            val socket = ServerSocket(0, 50, loopback)
            ports[server["hostName"].asString] = socket.localPort
            if (server["up"].asBoolean) {
                listeners += socket
                Thread { acceptAll(socket) }.apply { isDaemon = true }.start()
            } else socket.close()
        }
        http.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
    }

    private fun acceptAll(socket: ServerSocket) {
        try {
            while (true) held += socket.accept()
        } catch (e: java.io.IOException) {
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body: Any? = when {
            path == "/json" -> JsonObject().apply {
                val caller = exchange.remoteAddress.address.hostAddress
                addProperty("country", data.getAsJsonObject("ipCountries")[caller]?.asString ?: "Unknown")
                addProperty("query", caller)
            }
            path == "/servers.json" -> JsonArray().apply { add("http://${exchange.localAddress.address.hostAddress}:$port/api") }
            path == "/api/countries" -> JsonArray().apply {
                data.getAsJsonArray("countries").sortedByDescending { it.asJsonObject["score"].asLong }.forEach { add(it) }
            }
            path.startsWith("/api/vpn/") -> serversOf(path.removePrefix("/api/vpn/"))
            path == "/store/apps/details" -> exchange.requestURI.query?.removePrefix("id=")?.let { data.getAsJsonObject("store")[it]?.asString }
            else -> null
        }
        val bytes = (body ?: "not found").toString().toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun serversOf(code: String) = JsonArray().apply {
        for (server in servers) {
            val vpnBook = server["vpnBook"]?.asBoolean ?: false
            if (if (code == "vpnbook") !vpnBook else vpnBook || server["country"].asString != code) continue
            val config = "client\ndev tun\nproto tcp\nremote ${loopback.hostAddress} ${ports[server["hostName"].asString]}\n" +
                    if (vpnBook) "auth-user-pass\n" else ""
            add(server.deepCopy().apply {
                remove("up")
                addProperty("config", Base64.getEncoder().encodeToString(config.toByteArray()))
            })
        }
    }

    override fun close() {
        http.stop(0)
        listeners.forEach { it.close() }
        synchronized(held) { held.forEach { it.close() } }
    }
}
