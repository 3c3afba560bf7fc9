// Stand-in for the controller-validation server (POST {"id":"<digits>"} at /controller), which
// cannot be reached here: a JDK HTTP server on 127.0.0.1 that answers 200 for a registered
// controller id and 404 for any other. Point BleAuthManager.validationUrl at `url`.
package com.welsario.controller.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ValidationServerStandIn(vararg ids: String) : AutoCloseable {

    private val registered = ids.toMutableSet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Ids the server was asked about, in order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}/controller"

    init {
        server.createContext("/controller") { exchange ->
            val id = runCatching {
                Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                    .jsonObject["id"]!!.jsonPrimitive.content
            }.getOrNull()
            if (id != null) asked += id
            val valid = exchange.requestMethod == "POST" && id != null && synchronized(registered) { id in registered }
            val body = (if (valid) """{"id":"$id","valid":true}""" else """{"error":"controller not found"}""").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (valid) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun register(id: String) = synchronized(registered) { registered += id }

    override fun close() = server.stop(0)
}
