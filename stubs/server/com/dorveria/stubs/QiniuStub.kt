/*
 * Keeps uploaded files in memory under one lock and answers every request from handle, which picks
 * the branch by method and path and turns a QiniuError into Qiniu's JSON error body with a fresh
 * X-Reqid. A resumable upload runs mkblk, then bput for each further chunk, then mkfile. Each of
 * these steps stores a new ctx for the block so far, and mkfile joins, in order, the full blocks
 * its ctx list names. Both the form and the resumable path end in store, which uses the etag hash
 * as the key when none is given.
 */
package com.dorveria.stubs

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLConnection
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32

/**
 * In-memory stand-in for the Qiniu upload service as qiniu-android-sdk 7.3.15 talks to it, plus
 * the bucket's download domain. Upload tokens must be ones [backend] issued from qiniu/config.
 *
 *  - POST /  multipart/form-data, fields token, key (optional: the hash is the key then), crc32
 *    (optional, checked), x:* (ignored), file  -> {"key","hash"}   (UploadManager.put, form upload)
 *  - POST /mkblk/<blockSize>, /bput/<ctx>/<offset>, /mkfile/<size>[/key/<b64>][/mimeType/<b64>][/fname/<b64>]...
 *    with "Authorization: UpToken <token>"  (the SDK's resumable upload, used for files over 4 MB)
 *  - GET /<key>  -> the stored bytes
 *  - GET /<key>?imageInfo  -> {"size","format","width","height","colorModel"} of a stored image
 *  - GET /<key>?imageView2/1/w/<w>/h/<h>  -> the image cut to the w:h shape at the centre, scaled to w x h
 *
 * Errors are Qiniu's: a status with {"error": "..."} (401 bad token, 406 crc32 mismatch,
 * 614 file exists with other content, 404 unknown key). Answers carry an X-Reqid header, as the SDK
 * looks for one.
 *
 * Point the SDK here with
 * `UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(stub.upHost))).useHttps(false).build())`
 * and serve downloads from [url] (the app's ResourceInfo.domain / system property transduck.qiniuDomain).
 */
class QiniuStub(private val backend: BackendStub) : StubServer("qiniu-stub") {

    /** "127.0.0.1:PORT": the up host for FixedZone (the SDK prefixes "http://" or "https://"). */
    val upHost: String
        get() = "127.0.0.1:${port}"

    private class StoredFile(val bytes: ByteArray, val mimeType: String, val hash: String, val bucket: String)

    private class Block(val size: Int, val data: java.io.ByteArrayOutputStream, val bucket: String)

    private val lock = Any()
    private val random = SecureRandom()
    /**
     * Keys share one namespace for all buckets here, while Qiniu keeps keys per bucket. The same
     * key uploaded under two buckets' tokens therefore meets the same entry, and gives 614 when
     * the contents differ.
     */
    private val files = LinkedHashMap<String, StoredFile>()
    /**
     * Entries are never removed, so a ctx stays usable for bput and mkfile after the expired_at
     * its answer gives, where Qiniu refuses an expired context.
     */
    private val blocks = HashMap<String, Block>() // ctx -> block in progress / done

    /** Test hook: the bytes stored under [key], or null. */
    fun file(key: String): ByteArray? = synchronized(lock) { files[key]?.bytes?.copyOf() }

    /** Test hook: the stored keys, in upload order. */
    fun keys(): List<String> = synchronized(lock) { files.keys.toList() }

    // ---------------------------------------------------------------- HTTP

    private class QiniuError(val status: Int, override val message: String) : RuntimeException(message)

    private fun reqId(): String {
        val b = ByteArray(12)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    override fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val rawPath = exchange.requestURI.rawPath ?: "/"
        val headers = mapOf("X-Reqid" to reqId())
        try {
            when {
                method == "POST" && (rawPath == "/" || rawPath.isEmpty()) ->
                    StubHttp.sendJson(exchange, 200, formUpload(exchange), headers)
                method == "POST" && rawPath.startsWith("/mkblk/") ->
                    StubHttp.sendJson(exchange, 200, makeBlock(exchange, rawPath), headers)
                method == "POST" && rawPath.startsWith("/bput/") ->
                    StubHttp.sendJson(exchange, 200, putChunk(exchange, rawPath), headers)
                method == "POST" && rawPath.startsWith("/mkfile/") ->
                    StubHttp.sendJson(exchange, 200, makeFile(exchange, rawPath), headers)
                // Only GET reaches a download, so a HEAD request gets 405 here, though Qiniu's
                // download domain answers it.
                method == "GET" && rawPath.length > 1 -> download(exchange, rawPath, headers)
                else -> throw QiniuError(405, "method not allowed")
            }
        } catch (e: QiniuError) {
            StubHttp.sendJson(exchange, e.status, JsonObject().apply { addProperty("error", e.message) }, headers)
        }
    }

    private fun bucketOf(token: String?): String =
        backend.uploadTokenBucket(token?.trim()) ?: throw QiniuError(401, "bad token")

    private fun headerToken(exchange: HttpExchange): String? {
        val h = exchange.requestHeaders.getFirst("Authorization")?.trim() ?: return null
        return if (h.startsWith("UpToken ", ignoreCase = true)) h.substring(8) else null
    }

    private fun store(bucket: String, key: String?, data: ByteArray, mimeType: String?, fileName: String?): JsonObject {
        val hash = etag(data)
        val finalKey = key ?: hash
        val mime = mimeType?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
            ?: URLConnection.guessContentTypeFromName(finalKey)
            ?: fileName?.let { URLConnection.guessContentTypeFromName(it) }
            ?: "application/octet-stream"
        synchronized(lock) {
            val existing = files[finalKey]
            if (existing != null && existing.hash != hash) throw QiniuError(614, "file exists")
            files[finalKey] = StoredFile(data, mime, hash, bucket)
        }
        return JsonObject().apply {
            addProperty("hash", hash)
            addProperty("key", finalKey)
        }
    }

    // ---------------------------------------------------------------- form upload

    private class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

    private fun formUpload(exchange: HttpExchange): JsonObject {
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw QiniuError(400, "invalid multipart format: no boundary")
        val parts = parseMultipart(StubHttp.readBody(exchange), boundary)
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }
            ?.let { String(it.data, Charsets.UTF_8) }
        val bucket = bucketOf(field("token") ?: throw QiniuError(401, "token not specified"))
        val file = parts.firstOrNull { it.name == "file" } ?: throw QiniuError(400, "file not specified")
        field("crc32")?.let {
            val crc = CRC32().apply { update(file.data) }.value
            if (it.trim().toLongOrNull() != crc) throw QiniuError(406, "crc32 not match")
        }
        return store(bucket, field("key"), file.data, file.contentType, file.fileName)
    }

    private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw QiniuError(400, "invalid multipart format")
        while (true) {
            pos += delimiter.size
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            // skip the CRLF after the delimiter
            if (pos + 1 < body.size && body[pos] == '\r'.code.toByte() && body[pos + 1] == '\n'.code.toByte()) pos += 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), pos)
            if (headerEnd < 0) throw QiniuError(400, "invalid multipart format")
            val headerText = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val dataStart = headerEnd + 4
            val next = indexOf(body, "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1), dataStart)
            if (next < 0) throw QiniuError(400, "invalid multipart format")
            var name: String? = null
            var fileName: String? = null
            var type: String? = null
            for (line in headerText.split("\r\n")) {
                val colon = line.indexOf(':')
                if (colon < 0) continue
                val h = line.substring(0, colon).trim().lowercase()
                val v = line.substring(colon + 1).trim()
                if (h == "content-disposition") {
                    name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(v)?.groupValues?.get(1)
                    fileName = Regex("filename=\"([^\"]*)\"").find(v)?.groupValues?.get(1)
                } else if (h == "content-type") {
                    type = v
                }
            }
            if (name != null) parts.add(Part(name, fileName, type, body.copyOfRange(dataStart, next)))
            pos = next + 2
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        if (needle.isEmpty()) return from
        val first = needle[0]
        var i = from
        val last = haystack.size - needle.size
        while (i <= last) {
            if (haystack[i] == first) {
                var j = 1
                while (j < needle.size && haystack[i + j] == needle[j]) j++
                if (j == needle.size) return i
            }
            i++
        }
        return -1
    }

    // ---------------------------------------------------------------- resumable upload

    private fun chunkAnswer(ctx: String, block: Block, chunk: ByteArray): JsonObject {
        val crc = CRC32().apply { update(chunk) }.value
        return JsonObject().apply {
            addProperty("ctx", ctx)
            addProperty("checksum", sha1Base64(chunk))
            addProperty("crc32", crc)
            addProperty("offset", block.data.size())
            addProperty("host", url.trimEnd('/'))
            addProperty("expired_at", System.currentTimeMillis() / 1000 + 7 * 24 * 3600)
        }
    }

    private fun newCtx(): String = reqId() + reqId()

    private fun makeBlock(exchange: HttpExchange, rawPath: String): JsonObject {
        val bucket = bucketOf(headerToken(exchange))
        val size = rawPath.removePrefix("/mkblk/").trim('/').toIntOrNull() ?: throw QiniuError(400, "invalid block size")
        if (size <= 0 || size > 4 * 1024 * 1024) throw QiniuError(400, "invalid block size")
        val chunk = StubHttp.readBody(exchange)
        if (chunk.size > size) throw QiniuError(400, "chunk larger than block")
        val block = Block(size, java.io.ByteArrayOutputStream(), bucket)
        block.data.write(chunk)
        val ctx = newCtx()
        synchronized(lock) { blocks[ctx] = block }
        return chunkAnswer(ctx, block, chunk)
    }

    private fun putChunk(exchange: HttpExchange, rawPath: String): JsonObject {
        val bucket = bucketOf(headerToken(exchange))
        val rest = rawPath.removePrefix("/bput/").trim('/').split('/')
        if (rest.size != 2) throw QiniuError(400, "invalid bput path")
        val ctx = StubHttp.decodePath(rest[0])
        val offset = rest[1].toIntOrNull() ?: throw QiniuError(400, "invalid offset")
        val chunk = StubHttp.readBody(exchange)
        synchronized(lock) {
            val old = blocks[ctx] ?: throw QiniuError(701, "invalid context")
            if (old.bucket != bucket) throw QiniuError(401, "bad token")
            if (offset != old.data.size()) throw QiniuError(701, "invalid offset")
            if (old.data.size() + chunk.size > old.size) throw QiniuError(400, "chunk larger than block")
            // each ctx stands for the block up to this chunk, so a retried chunk can start again
            val block = Block(old.size, java.io.ByteArrayOutputStream(), bucket)
            block.data.write(old.data.toByteArray())
            block.data.write(chunk)
            val newCtx = newCtx()
            blocks[newCtx] = block
            return chunkAnswer(newCtx, block, chunk)
        }
    }

    private fun makeFile(exchange: HttpExchange, rawPath: String): JsonObject {
        val bucket = bucketOf(headerToken(exchange))
        val segments = rawPath.removePrefix("/mkfile/").trim('/').split('/')
        val size = segments[0].toLongOrNull() ?: throw QiniuError(400, "invalid file size")
        var key: String? = null
        var mimeType: String? = null
        var fileName: String? = null
        var i = 1
        while (i + 1 < segments.size) {
            val value = String(Base64.getUrlDecoder().decode(StubHttp.decodePath(segments[i + 1]).trimEnd('=')), Charsets.UTF_8)
            when (segments[i]) {
                "key" -> key = value
                "mimeType" -> mimeType = value
                "fname" -> fileName = value
            }
            i += 2
        }
        val ctxs = String(StubHttp.readBody(exchange), Charsets.UTF_8).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val out = java.io.ByteArrayOutputStream()
        synchronized(lock) {
            for (ctx in ctxs) {
                val block = blocks[ctx] ?: throw QiniuError(701, "invalid context")
                if (block.bucket != bucket) throw QiniuError(401, "bad token")
                if (block.data.size() != block.size) throw QiniuError(400, "incomplete block")
                out.write(block.data.toByteArray())
            }
        }
        val data = out.toByteArray()
        if (data.size.toLong() != size) throw QiniuError(400, "file size mismatch")
        return store(bucket, key, data, mimeType, fileName)
    }

    // ---------------------------------------------------------------- download

    private fun download(exchange: HttpExchange, rawPath: String, headers: Map<String, String>) {
        val key = StubHttp.decodePath(rawPath.removePrefix("/"))
        val file = synchronized(lock) { files[key] } ?: throw QiniuError(404, "no such file or directory")
        // Any other query, such as the e and token of a private bucket's signed link, is ignored.
        // A file is thus served with no download signature checked, unlike a private Qiniu bucket.
        val query = exchange.requestURI.rawQuery
        if (query == "imageInfo") return StubHttp.sendJson(exchange, 200, imageInfo(file), headers)
        if (query != null && query.startsWith("imageView2/")) return imageView(exchange, file, query, headers)
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        exchange.responseHeaders.set("Content-Type", file.mimeType)
        // Range headers are ignored and the whole file is always sent with 200, where Qiniu's
        // download domain answers a byte range with 206.
        exchange.sendResponseHeaders(200, if (file.bytes.isEmpty()) -1 else file.bytes.size.toLong())
        exchange.responseBody.use { it.write(file.bytes) }
    }

    // ---------------------------------------------------------------- image processing

    private fun readImage(file: StoredFile): Pair<java.awt.image.BufferedImage, String> {
        val input = javax.imageio.ImageIO.createImageInputStream(java.io.ByteArrayInputStream(file.bytes))
        val reader = javax.imageio.ImageIO.getImageReaders(input).asSequence().firstOrNull()
            ?: throw QiniuError(400, "unsupported image format")
        reader.input = input
        return reader.read(0) to reader.formatName.lowercase()
    }

    private fun imageInfo(file: StoredFile): JsonObject {
        val (image, format) = readImage(file)
        return JsonObject().apply {
            addProperty("size", file.bytes.size)
            addProperty("format", if (format == "jpg") "jpeg" else format)
            addProperty("width", image.width)
            addProperty("height", image.height)
            addProperty("colorModel", if (image.colorModel.hasAlpha()) "nrgba" else "ycbcr")
        }
    }

    /** Mode 1 only: the largest w:h part at the image's centre, scaled to w x h. */
    private fun imageView(exchange: HttpExchange, file: StoredFile, query: String, headers: Map<String, String>) {
        val args = query.split('/')
        if (args.getOrNull(1) != "1") throw QiniuError(400, "unsupported imageView2 mode")
        val (image, format) = readImage(file)
        val w = args.getOrNull(args.indexOf("w") + 1)?.toIntOrNull() ?: image.width
        val h = args.getOrNull(args.indexOf("h") + 1)?.toIntOrNull() ?: image.height
        val scale = maxOf(w.toDouble() / image.width, h.toDouble() / image.height)
        val cropW = minOf(image.width, Math.round(w / scale).toInt())
        val cropH = minOf(image.height, Math.round(h / scale).toInt())
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val x = (image.width - cropW) / 2
        val y = (image.height - cropH) / 2
        out.createGraphics().apply { drawImage(image, 0, 0, w, h, x, y, x + cropW, y + cropH, null); dispose() }
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(out, if (format == "png") "png" else "jpg", it) }.toByteArray()
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        exchange.responseHeaders.set("Content-Type", file.mimeType)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // ---------------------------------------------------------------- hashes

    private fun sha1(data: ByteArray, from: Int = 0, length: Int = data.size): ByteArray =
        MessageDigest.getInstance("SHA-1").apply { update(data, from, length) }.digest()

    private fun sha1Base64(data: ByteArray) = Base64.getUrlEncoder().encodeToString(sha1(data))

    /** Qiniu's etag: 0x16 + sha1 for data up to 4 MB, else 0x96 + sha1 of the 4 MB blocks' sha1s, url-safe base64. */
    private fun etag(data: ByteArray): String {
        val blockSize = 4 * 1024 * 1024
        val out: ByteArray = if (data.size <= blockSize) {
            byteArrayOf(0x16) + sha1(data)
        } else {
            val all = java.io.ByteArrayOutputStream()
            var off = 0
            while (off < data.size) {
                val len = minOf(blockSize, data.size - off)
                all.write(sha1(data, off, len))
                off += len
            }
            byteArrayOf(0x96.toByte()) + sha1(all.toByteArray())
        }
        return Base64.getUrlEncoder().encodeToString(out)
    }
}
