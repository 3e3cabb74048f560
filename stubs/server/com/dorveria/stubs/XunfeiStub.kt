package com.dorveria.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * In-memory stand-in for Xunfei's (iflyrec) recorded-audio transcription service, as the app's
 * IflyrecApi, XunfeiApiClient and order models talk to it. It cannot recognise speech: it finds the
 * stretches of sound in the uploaded audio and answers one word per stretch that says just that,
 * "第N段声音" ("sound no. N"), placed where the sound is.
 *
 *  - POST /v2/upload?accessKeyId&dateTime&duration&fileName&fileSize&language&signatureRandom,
 *    header "signature", the audio file as the body
 *      -> {"code":"000000","descInfo":"success","content":{"orderId":...}}
 *  - GET /v2/getResult?accessKeyId&dateTime&orderId&signatureRandom, header "signature"
 *      -> {"code":"000000","descInfo":"success","content":{"orderInfo":{orderId,status,failType,
 *         originalDuration},"orderResult":"<lattice JSON>"}}
 *
 * The signature is Base64(HMAC-SHA1(access key secret, "k1=v1&k2=v2..."): the parameters sorted by
 * name, values URL-encoded as android.net.Uri.encode does, empty values left out). The key id and
 * secret are the app's (XunfeiApiClient's constants). Any code other than "000000" is a refusal;
 * the codes are this stand-in's own.
 *
 * An order is processing (status 3) for [processingMs] after its upload, then done (status 4), or
 * failed (status -1) with failType 6 (silent file) when no sound was found. The lattice has one
 * entry per stretch: json_1best = {"st":{"bg":startMs,"ed":endMs,"rt":[{"ws":[{"cw":[{"w":word,
 * "wp":"n"}],"wb":0,"we":lengthIn10ms}]}]}}.
 *
 * The audio is read by its byte layout: the device codecs here (MediaStandIn) carry 16-bit PCM, so
 * the body is taken as 16-bit little-endian samples, and a byte's time is its offset scaled by the
 * upload's duration over its size. A 20 ms window whose RMS is at least [threshold] is sound;
 * stretches closer than 300 ms are one, and stretches under 100 ms are dropped.
 */
class XunfeiStub : StubServer("xunfei-stub") {

    /** Test hook: how long an order stays processing after its upload, in milliseconds. */
    @Volatile
    var processingMs: Long = 0

    /** Test hook: the secret the stand-in signs with (the app's own, unless a test changes it). */
    @Volatile
    var accessKeySecret: String = APP_ACCESS_KEY_SECRET

    /** The RMS (of 32767) from which a window counts as sound. */
    private val threshold = 500

    private class Order(val id: String, val uploadedAt: Long, val durationMs: Long, val stretches: List<LongRange>)

    private val lock = Any()
    private val random = SecureRandom()
    private val orders = LinkedHashMap<String, Order>()

    /** Test hook: the sound stretches (ms) found in each upload, in upload order. */
    fun uploads(): List<List<LongRange>> = synchronized(lock) { orders.values.map { it.stretches } }

    private class Refusal(val code: String, val descInfo: String) : RuntimeException(descInfo)

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath ?: "/"
        val method = exchange.requestMethod.uppercase()
        try {
            val content: JsonObject = when {
                method == "POST" && path == "/v2/upload" -> upload(exchange)
                method == "GET" && path == "/v2/getResult" -> result(exchange)
                else -> {
                    StubHttp.sendJson(exchange, 404, StubHttp.error("not_found", "no such endpoint"))
                    return
                }
            }
            StubHttp.sendJson(exchange, 200, answer("000000", "success").apply {
                add("content", content)
            })
        } catch (e: Refusal) {
            StubHttp.sendJson(exchange, 200, answer(e.code, e.descInfo))
        }
    }

    private fun answer(code: String, descInfo: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("descInfo", descInfo)
    }

    private fun checkSigned(exchange: HttpExchange, params: Map<String, String>, required: List<String>) {
        for (name in required) {
            if (params[name].isNullOrEmpty()) throw Refusal("100001", "缺少参数 $name")
        }
        if (params["accessKeyId"] != APP_ACCESS_KEY_ID) throw Refusal("100002", "accessKeyId 无效")
        val base = params.toSortedMap()
            .filterValues { it.isNotEmpty() }
            .entries.joinToString("&") { "${uriEncode(it.key)}=${uriEncode(it.value)}" }
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(accessKeySecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(base.toByteArray(Charsets.UTF_8)))
        if (exchange.requestHeaders.getFirst("signature") != expected) throw Refusal("100003", "签名校验失败")
    }

    private fun upload(exchange: HttpExchange): JsonObject {
        val params = StubHttp.query(exchange)
        checkSigned(exchange, params, listOf("accessKeyId", "dateTime", "duration", "fileName", "fileSize", "signatureRandom"))
        val body = StubHttp.readBody(exchange)
        val duration = params["duration"]!!.toLongOrNull()?.takeIf { it > 0 }
            ?: throw Refusal("100001", "duration 无效")
        if (params["fileSize"]!!.toLongOrNull() != body.size.toLong()) throw Refusal("100004", "fileSize 与文件大小不符")
        if (body.isEmpty()) throw Refusal("100004", "文件为空")
        // With the default processingMs of 0, an order is done on its first getResult, though a
        // real transcription takes time.
        val id = ByteArray(9).also { random.nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val order = Order(id, System.currentTimeMillis(), duration, soundStretches(body, duration))
        synchronized(lock) { orders[id] = order }
        return JsonObject().apply { addProperty("orderId", id) }
    }

    private fun result(exchange: HttpExchange): JsonObject {
        val params = StubHttp.query(exchange)
        checkSigned(exchange, params, listOf("accessKeyId", "dateTime", "orderId", "signatureRandom"))
        val order = synchronized(lock) { orders[params["orderId"]] } ?: throw Refusal("100005", "订单不存在")
        val processing = System.currentTimeMillis() - order.uploadedAt < processingMs
        val silent = order.stretches.isEmpty()
        val info = JsonObject().apply {
            addProperty("orderId", order.id)
            addProperty("status", if (processing) 3 else if (silent) -1 else 4)
            addProperty("failType", if (!processing && silent) 6 else 0)
            addProperty("originalDuration", order.durationMs)
        }
        return JsonObject().apply {
            add("orderInfo", info)
            if (!processing && !silent) addProperty("orderResult", lattice(order.stretches))
        }
    }

    private fun lattice(stretches: List<LongRange>): String {
        val entries = JsonArray()
        stretches.forEachIndexed { i, range ->
            val word = JsonObject().apply {
                addProperty("w", "第${i + 1}段声音")
                addProperty("wp", "n")
            }
            val span = JsonObject().apply {
                add("cw", JsonArray().apply { add(word) })
                addProperty("wb", 0)
                addProperty("we", (range.last - range.first) / 10)
            }
            val st = JsonObject().apply {
                addProperty("bg", range.first.toString())
                addProperty("ed", range.last.toString())
                add("rt", JsonArray().apply { add(JsonObject().apply { add("ws", JsonArray().apply { add(span) }) }) })
            }
            entries.add(JsonObject().apply {
                addProperty("json_1best", StubHttp.gson.toJson(JsonObject().apply { add("st", st) }))
            })
        }
        return StubHttp.gson.toJson(JsonObject().apply { add("lattice", entries) })
    }

    /** The stretches of sound in audio of durationMs, as millisecond ranges (see the class comment). */
    private fun soundStretches(audio: ByteArray, durationMs: Long): List<LongRange> {
        val windowMs = 20L
        val windows = (durationMs / windowMs).toInt()
        val found = ArrayList<LongRange>()
        var start = -1L
        var end = -1L
        for (w in 0 until windows) {
            val from = (audio.size.toLong() * w * windowMs / durationMs).toInt() and 1.inv()
            val to = minOf(audio.size.toLong() * (w + 1) * windowMs / durationMs, audio.size.toLong()).toInt() and 1.inv()
            var sum = 0.0
            var n = 0
            var i = from
            while (i + 1 < to) {
                val s = (audio[i + 1].toInt() shl 8) or (audio[i].toInt() and 0xff)
                sum += s.toDouble() * s
                n++
                i += 2
            }
            if (n == 0 || Math.sqrt(sum / n) < threshold) continue
            val t = w * windowMs
            if (start >= 0 && t - end < 300) {
                end = t + windowMs
            } else {
                if (start >= 0) found.add(start..end)
                start = t
                end = t + windowMs
            }
        }
        if (start >= 0) found.add(start..end)
        return found.filter { it.last - it.first >= 100 }
    }

    companion object {
        /** The app's access key id and secret (XunfeiApiClient's constants). */
        const val APP_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID"
        const val APP_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET"

        /** Percent-encodes as android.net.Uri.encode: all but letters, digits and _-!.~'()* . */
        fun uriEncode(s: String): String {
            val out = StringBuilder()
            for (b in s.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xff
                if (c < 0x80 && (Character.isLetterOrDigit(c) || "_-!.~'()*".indexOf(c.toChar()) >= 0)) {
                    out.append(c.toChar())
                } else {
                    out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
                }
            }
            return out.toString()
        }
    }
}
