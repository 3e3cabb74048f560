package com.dorveria.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

/**
 * Stand-in for the app's font host (assets.example, TypefaceConfig's download URLs; the app's
 * setting transduck.fontHost points them here). GET /<name>.ttf or /<name>.otf answers a copy
 * of a font this machine has (under /usr/share/fonts) under the name asked for; other names, names
 * in [removed], or none on the machine, are 404.
 */
class FontHostStub : StubServer("font-host-stub") {

    /** The machine's font served for every name: the first .ttf or .otf under /usr/share/fonts. */
    val font: File? by lazy {
        File("/usr/share/fonts").walkTopDown().filter { it.isFile && it.extension.lowercase() in setOf("ttf", "otf") }
            .sortedBy { it.path }.firstOrNull()
    }

    /** Test hook: names the host no longer has (taken down); asking for one is a 404. */
    val removed: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    override fun handle(exchange: HttpExchange) {
        val name = StubHttp.decodePath(exchange.requestURI.rawPath.trim('/'))
        val file = font
        if (!exchange.requestMethod.equals("GET", ignoreCase = true) || name.contains('/') ||
            name.substringAfterLast('.', "").lowercase() !in setOf("ttf", "otf") || file == null || name in removed) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Content-Type", if (name.endsWith("otf", true)) "font/otf" else "font/ttf")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
