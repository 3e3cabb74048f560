package com.dorveria.stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Stand-in for the host of the app's background pictures (BackgroundChooseAdapter's
 * http://media.example/<key>, pointed here by the system property transduck.mediaUrl). Each key is
 * a plain placeholder picture this stand-in makes: a 360x640 PNG of one colour taken from the key.
 *
 *  - GET /<key>  -> the picture (image/png)
 */
class MediaHostStub : StubServer("media-host-stub") {

    /** The picture served for [key]. */
    fun picture(key: String): ByteArray {
        val image = BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(key.hashCode() and 0xffffff)
        g.fillRect(0, 0, image.width, image.height)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun handle(exchange: HttpExchange) {
        val key = StubHttp.decodePath(exchange.requestURI.rawPath.trim('/'))
        if (key.isEmpty()) {
            StubHttp.sendJson(exchange, 404, StubHttp.error("not_found", "no such file"))
            return
        }
        val bytes = picture(key)
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
