package com.dorveria.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plumbing shared by the stand-in servers: a JDK HttpServer bound to 127.0.0.1 with daemon worker
 * threads, and small helpers for JSON answers, query strings and request bodies.
 */
internal object StubHttp {

    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /** An error answered as an HTTP status with a JSON body. */
    class HttpError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

    class Running(val server: HttpServer, val executor: ExecutorService) {
        val port: Int get() = server.address.port
        fun stop() {
            server.stop(0)
            executor.shutdownNow()
        }
    }

    fun start(name: String, port: Int, handler: (HttpExchange) -> Unit): Running {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val count = AtomicInteger()
        val executor = Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        })
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (t: Throwable) {
                try {
                    val body = JsonObject().apply {
                        addProperty("code", "server_error")
                        addProperty("message", t.toString())
                    }
                    sendJson(exchange, 500, body)
                } catch (ignored: Throwable) {
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
        return Running(server, executor)
    }

    fun readBody(exchange: HttpExchange): ByteArray {
        val out = ByteArrayOutputStream()
        exchange.requestBody.use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
            }
        }
        return out.toByteArray()
    }

    /** The body as a JSON object; an empty body is an empty object, anything else not an object is a 400. */
    fun readJsonObject(exchange: HttpExchange): JsonObject {
        val text = String(readBody(exchange), Charsets.UTF_8).trim()
        if (text.isEmpty()) return JsonObject()
        val parsed: JsonElement = try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            throw HttpError(400, error("invalid_request", "请求格式错误"))
        }
        if (!parsed.isJsonObject) throw HttpError(400, error("invalid_request", "请求格式错误"))
        return parsed.asJsonObject
    }

    /** Query parameters, decoded as a form would be ('+' and %20 both give a space, %2B gives '+'). */
    fun query(exchange: HttpExchange): Map<String, String> {
        val raw = exchange.requestURI.rawQuery ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val name = decode(if (eq < 0) pair else pair.substring(0, eq))
            val value = if (eq < 0) "" else decode(pair.substring(eq + 1))
            if (!result.containsKey(name)) result[name] = value
        }
        return result
    }

    fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        s
    }

    /** Percent-decoding only, for path segments ('+' stays '+'). */
    fun decodePath(s: String): String = decode(s.replace("+", "%2B"))

    fun error(code: String, message: String): JsonObject = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    fun sendJson(exchange: HttpExchange, status: Int, body: Any, headers: Map<String, String> = emptyMap()) {
        val text = gson.toJson(body)
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun JsonObject.str(name: String): String? {
        val e = get(name) ?: return null
        if (e.isJsonNull) return null
        return if (e.isJsonPrimitive) e.asString else e.toString()
    }
}

/** A stand-in server on 127.0.0.1 at [url] ("http://127.0.0.1:PORT/" once started), answering with [handle]. */
abstract class StubServer(private val name: String) {

    private var running: StubHttp.Running? = null

    val port: Int
        get() = running?.port ?: throw IllegalStateException("$name not started")

    val url: String
        get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(port: Int = 0) {
        check(running == null) { "$name already started" }
        running = StubHttp.start(name, port, ::handle)
    }

    @Synchronized
    fun stop() {
        running?.stop()
        running = null
    }

    protected abstract fun handle(exchange: HttpExchange)
}
