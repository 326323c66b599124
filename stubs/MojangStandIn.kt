/*
 * Stand-in for Mojang's status and profile services, on loopback. It serves the three paths that
 * the plug-in calls, computed from a players file of made-up names and UUIDs, one "<name> <uuid>" a
 * line: /check, /users/profiles/minecraft/{name} and /user/profiles/{uuid without dashes}/names.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class MojangStandIn(playersFile: File, port: Int = 0) {
    /** Names by UUID, the UUID as 32 lower-case hex digits. */
    private val players: Map<String, String> = playersFile.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")) }
            .associate { (name, uuid) -> uuid.replace("-", "").lowercase() to name }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/check") { exchange ->
            answer(exchange, JsonArray().apply { add(JsonObject().apply { addProperty("api.mojang.com", "green") }) })
        }
        server.createContext("/users/profiles/minecraft/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            answer(exchange, players.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.let {
                JsonObject().apply { addProperty("id", it.key); addProperty("name", it.value) }
            })
        }
        server.createContext("/user/profiles/") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/user/profiles/").removeSuffix("/names")
            answer(exchange, players[id.lowercase()]?.let { JsonArray().apply { add(JsonObject().apply { addProperty("name", it) }) } })
        }
        server.start()
    }

    /** A JSON body, or an empty 204 answer where there is no profile. */
    private fun answer(exchange: HttpExchange, body: JsonElement?) {
        if (body == null) {
            exchange.sendResponseHeaders(204, -1)
        } else {
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }
}

/** `java stubs.MojangStandInKt <players file> <port>` serves until the process is stopped. */
fun main(args: Array<String>) {
    println("Mojang stand-in on ${MojangStandIn(File(args[0]), args[1].toInt()).address}")
}
