package com.dorveria.stubs

import com.dorveria.stubs.StubHttp.HttpError
import com.dorveria.stubs.StubHttp.error
import com.dorveria.stubs.StubHttp.str
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

/**
 * In-memory stand-in for the app's backend (the base URL of its Retrofit APIs) and for the WeChat
 * authorisation service the WeChat SDK stand-in calls (system property wechat.stub.url, same URL).
 *
 * Errors are an HTTP error status with a JSON body {"code": ..., "message": ...} (client.model.ApiError).
 * Signed-in calls carry "Authorization: JWT <token>"; without a valid token they get
 * 401 {"code":"unauthorized"}.
 *
 * Endpoints (paths relative to [url]):
 *  - POST mobile/verification {mobile,type}          -> {} and prints the code to stdout
 *  - POST oauth/jwt {login_type,grant_type,mobile,verification_code,weixin_open_id,weixin_access_token} -> {token}
 *  - GET  weixin/access_token?code=                  -> {access_token, open_id}
 *  - POST weixin/bind {access_token, open_id} (auth) -> {success:true}
 *  - GET  connect/authorize?appid=&state=            -> {code} (the WeChat side)
 *  - GET|PUT account/profile (auth)                  -> AccountInfo | {success:true}
 *  - GET  qiniu/config?bucket=                       -> {token, hash}
 *  - GET|POST|PUT|DELETE view_voices, GET view_voices/increment?datetime=, PUT view_voices/{id}/publish (auth)
 *  - the feed, authors, follows, likes and video files of [social] (SocialStub)
 */
class BackendStub : StubServer("backend-stub") {

    /** Test hook: the clock, in epoch milliseconds, used for rate limits, token deadlines and work dates. */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    // ---------------------------------------------------------------- state

    private val lock = Any()
    private val random = SecureRandom()

    private class Account(
        val id: String,
        var username: String,
        var nickname: String?,
        var avatar: String?,
        var intro: String?,
        var wechatId: String?,
        var wechatName: String?,
        var mobile: String?
    )

    private class CodeRecord(val code: String, val issuedAt: Long)

    private class WeChatGrant(val openId: String)

    private class UploadGrant(val bucket: String, val deadlineSeconds: Long)

    private class Work(
        val id: String,
        val accountId: String,
        var json: String?,
        var title: String?,
        var videoUrl: String?,
        var audioUrl: String?,
        var plainText: String?,
        var publishStatus: String,
        var deleted: Boolean,
        val createdMicros: Long,
        var updatedMicros: Long
    )

    private var nextAccountId = 1
    private val accounts = LinkedHashMap<String, Account>()
    private val accountByMobile = HashMap<String, Account>()
    private val accountByWeChat = HashMap<String, Account>()
    private val sessions = HashMap<String, String>() // token -> account id
    private val codes = HashMap<String, CodeRecord>() // mobile -> current code
    private val sendLog = HashMap<String, MutableList<Long>>() // mobile -> send times (ms)
    private val weChatNames = HashMap<String, String>() // open id -> WeChat nickname
    private var currentWeChatUser = "wx-user-1"
    private val authCodes = HashMap<String, String>() // WeChat auth code -> open id (single use)
    private val weChatTokens = HashMap<String, WeChatGrant>() // WeChat access token -> grant
    private val uploadGrants = HashMap<String, UploadGrant>()
    private val works = LinkedHashMap<String, Work>()
    private var lastMicros = 0L

    /** The social routes: authors, videos, follows and likes. */
    val social = SocialStub(this)

    init {
        weChatNames[currentWeChatUser] = "微信用户"
    }

    // ---------------------------------------------------------------- test hooks

    /** The verification code currently valid for [mobile], or null. */
    fun lastCode(mobile: String): String? = synchronized(lock) { codes[mobile]?.code }

    /** Makes [openId] the WeChat user signed in on "this machine"; later authorisations are for it. */
    fun useWeChatUser(openId: String, nickname: String = "微信用户") {
        synchronized(lock) {
            currentWeChatUser = openId
            weChatNames[openId] = nickname
        }
    }

    /** Signs in as the account of [mobile] (created if new) without a code; returns the token. */
    fun tokenFor(mobile: String): String = synchronized(lock) { issueToken(findOrCreateByMobile(mobile)) }

    /**
     * The bucket of an upload token issued by qiniu/config, or null when the token is unknown or
     * past its deadline. Used by [QiniuStub].
     */
    fun uploadTokenBucket(token: String?): String? = synchronized(lock) {
        val grant = uploadGrants[token ?: return null] ?: return null
        if (grant.deadlineSeconds * 1000 < clock()) null else grant.bucket
    }

    // ---------------------------------------------------------------- routing

    override fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath.trim('/')
        val segments = if (path.isEmpty()) emptyList() else path.split('/').map { StubHttp.decodePath(it) }
        if (social.handle(method, segments, exchange)) return
        try {
            val body: Any = route(method, segments, exchange)
            StubHttp.sendJson(exchange, 200, body)
        } catch (e: HttpError) {
            StubHttp.sendJson(exchange, e.status, e.body)
        }
    }

    private fun route(method: String, s: List<String>, ex: HttpExchange): Any {
        val p = s.joinToString("/")
        fun allow(vararg methods: String) {
            if (method !in methods) throw HttpError(405, error("method_not_allowed", "不支持的请求方法"))
        }
        return when {
            p == "mobile/verification" -> { allow("POST"); sendVerification(StubHttp.readJsonObject(ex)) }
            p == "oauth/jwt" -> { allow("POST"); jwt(StubHttp.readJsonObject(ex)) }
            p == "weixin/access_token" -> { allow("GET"); weChatAccessToken(StubHttp.query(ex)) }
            p == "weixin/bind" -> { allow("POST"); bindWeChat(auth(ex), StubHttp.readJsonObject(ex)) }
            p == "connect/authorize" -> { allow("GET"); authorize() }
            p == "account/profile" -> {
                allow("GET", "PUT")
                val account = auth(ex)
                if (method == "GET") profile(account) else updateProfile(account, StubHttp.readJsonObject(ex))
            }
            p == "qiniu/config" -> { allow("GET"); qiniuConfig(StubHttp.query(ex)) }
            p == "view_voices" -> {
                allow("GET", "POST", "PUT", "DELETE")
                val account = auth(ex)
                when (method) {
                    "GET" -> listWorks(account)
                    "POST" -> saveWorks(account, StubHttp.readJsonObject(ex), create = true)
                    "PUT" -> saveWorks(account, StubHttp.readJsonObject(ex), create = false)
                    else -> deleteWorks(account, StubHttp.readJsonObject(ex))
                }
            }
            p == "view_voices/increment" -> { allow("GET"); listIncrement(auth(ex), StubHttp.query(ex)) }
            s.size == 3 && s[0] == "view_voices" && s[2] == "publish" -> { allow("PUT"); publish(auth(ex), s[1]) }
            else -> throw HttpError(404, error("not_found", "接口不存在"))
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun randomToken(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    private fun success(): JsonObject = JsonObject().apply { addProperty("success", true) }

    /** The id of the signed-in caller; 401 without a valid token. */
    internal fun accountOf(ex: HttpExchange): String = auth(ex).id

    private fun auth(ex: HttpExchange): Account {
        val header = ex.requestHeaders.getFirst("Authorization")?.trim()
        val token = header?.let {
            val space = it.indexOf(' ')
            if (space > 0 && it.substring(0, space).equals("JWT", ignoreCase = true)) it.substring(space + 1).trim() else null
        }
        synchronized(lock) {
            val account = token?.let { sessions[it] }?.let { accounts[it] }
            return account ?: throw HttpError(401, error("unauthorized", "请先登录"))
        }
    }

    private fun issueToken(account: Account): String {
        val token = randomToken(24)
        sessions[token] = account.id
        return token
    }

    private fun findOrCreateByMobile(mobile: String): Account {
        accountByMobile[mobile]?.let { return it }
        val id = (nextAccountId++).toString()
        val account = Account(id, mobile, "用户" + mobile.takeLast(4), null, null, null, null, mobile)
        accounts[id] = account
        accountByMobile[mobile] = account
        return account
    }

    private fun validMobile(mobile: String?) = mobile != null && Regex("1\\d{10}").matches(mobile)

    private fun shanghaiDay(ms: Long): LocalDate =
        LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000L), 0, ZoneOffset.ofHours(8)).toLocalDate()

    private fun nowMicros(): Long {
        val micros = clock() * 1000
        lastMicros = if (micros > lastMicros) micros else lastMicros + 1
        return lastMicros
    }

    /**
     * "yyyy-MM-dd'T'HH:mm:ss.SSSSSS+0800": the app parses dates with
     * SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"), which on the JVM (Robolectric) accepts
     * "+0800" but not "+08:00".
     */
    private fun formatMicros(micros: Long): String {
        val seconds = Math.floorDiv(micros, 1_000_000L)
        val fraction = Math.floorMod(micros, 1_000_000L)
        val local = LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.ofHours(8))
        return local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) +
                "." + String.format(Locale.ROOT, "%06d", fraction) + "+0800"
    }

    /**
     * The cursor of view_voices/increment, in epoch microseconds: what WordDanceSync sends,
     * "yyyy-MM-dd+HH:mm:ss.<micro>" in the device's zone (this JVM's, as the app runs in it).
     */
    private fun parseCursor(text: String): Long? {
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T +](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?$")
            .find(text.trim()) ?: return null
        val g = m.groupValues
        val local = try {
            LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        } catch (e: Exception) {
            return null
        }
        val digits = g[7]
        val trueFraction = if (digits.isEmpty()) 0L else (digits + "000000").substring(0, 6).toLong()
        return local.atZone(TimeZone.getDefault().toZoneId()).toEpochSecond() * 1_000_000L + trueFraction
    }

    // ---------------------------------------------------------------- SMS codes

    private fun sendVerification(body: JsonObject): Any {
        val mobile = body.str("mobile")?.trim()
        if (!validMobile(mobile)) throw HttpError(400, error("invalid_mobile", "请输入正确的手机号"))
        mobile!!
        val code: String
        synchronized(lock) {
            val now = clock()
            val sent = sendLog.getOrPut(mobile) { ArrayList() }
            val today = shanghaiDay(now)
            if (sent.count { shanghaiDay(it) == today } >= 5) {
                throw HttpError(400, error("times_limit_exceeded", "今日获取验证码次数已达上限，请明天再试"))
            }
            val last = sent.maxOrNull()
            if (last != null && now - last < 60_000) {
                throw HttpError(400, error("frequency_limit_exceeded", "获取验证码太频繁，请稍后再试"))
            }
            sent.add(now)
            code = String.format("%04d", random.nextInt(10000))
            codes[mobile] = CodeRecord(code, now)
        }
        println("[backend] verification code for $mobile: $code")
        System.out.flush()
        return JsonObject()
    }

    /** Checks and consumes the code of [mobile]; codes last 10 minutes. */
    private fun consumeCode(mobile: String?, code: String?): Boolean {
        if (mobile == null || code.isNullOrEmpty()) return false
        val record = codes[mobile] ?: return false
        if (record.code != code.trim() || clock() - record.issuedAt > 10 * 60_000) return false
        codes.remove(mobile)
        return true
    }

    // ---------------------------------------------------------------- sign-in

    private fun codeError(message: String = "验证码错误") = HttpError(401, error("verification_code_error", message))

    private fun jwt(body: JsonObject): Any {
        val loginType = body.str("login_type")
        val mobile = body.str("mobile")?.trim()?.takeIf { it.isNotEmpty() }
        val code = body.str("verification_code")?.trim()?.takeIf { it.isNotEmpty() }
        val openId = body.str("weixin_open_id")?.takeIf { it.isNotEmpty() }
        val weChatToken = body.str("weixin_access_token")?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            val account: Account = when (loginType) {
                "mobile" -> {
                    if (!validMobile(mobile)) throw HttpError(400, error("invalid_mobile", "请输入正确的手机号"))
                    if (!consumeCode(mobile, code)) throw codeError()
                    findOrCreateByMobile(mobile!!)
                }
                "weixin", "both" -> {
                    checkWeChat(openId, weChatToken, 401)
                    val bound = accountByWeChat[openId!!]
                    when {
                        bound != null && loginType == "weixin" -> bound
                        // A WeChat user with no account yet is sent to bind a mobile: the app
                        // (WeixinLoginFragment) expects 401 verification_code_error for that.
                        mobile == null && code == null -> throw codeError("请先绑定手机号")
                        else -> {
                            if (!validMobile(mobile)) throw HttpError(400, error("invalid_mobile", "请输入正确的手机号"))
                            if (bound != null && bound.mobile == mobile) {
                                if (!consumeCode(mobile, code)) throw codeError()
                                bound
                            } else {
                                val existing = accountByMobile[mobile!!]
                                if (existing?.wechatId != null && existing.wechatId != openId) {
                                    throw HttpError(401, error("already_bound_mobile_error", "该手机号已绑定其他微信"))
                                }
                                if (bound != null) {
                                    throw HttpError(401, error("already_bound_weixin_error", "该微信已绑定其他手机号"))
                                }
                                if (!consumeCode(mobile, code)) throw codeError()
                                val account = findOrCreateByMobile(mobile)
                                bindWeChatTo(account, openId)
                                account
                            }
                        }
                    }
                }
                else -> throw HttpError(400, error("invalid_login_type", "不支持的登录方式"))
            }
            return JsonObject().apply { addProperty("token", issueToken(account)) }
        }
    }

    private fun checkWeChat(openId: String?, accessToken: String?, status: Int) {
        val grant = accessToken?.let { weChatTokens[it] }
        if (openId == null || grant == null || grant.openId != openId) {
            throw HttpError(status, error("invalid_weixin_token", "微信授权已失效，请重新授权"))
        }
    }

    private fun bindWeChatTo(account: Account, openId: String) {
        account.wechatId = openId
        account.wechatName = weChatNames[openId]
        accountByWeChat[openId] = account
        if (account.nickname.isNullOrEmpty() || account.nickname == "用户" + account.mobile?.takeLast(4)) {
            weChatNames[openId]?.let { account.nickname = it }
        }
    }

    private fun bindWeChat(account: Account, body: JsonObject): Any {
        val openId = body.str("open_id")?.takeIf { it.isNotEmpty() }
        val accessToken = body.str("access_token")?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            checkWeChat(openId, accessToken, 400)
            val other = accountByWeChat[openId!!]
            if (other != null && other !== account) {
                throw HttpError(401, error("already_bound_error", "该微信已绑定其他账号"))
            }
            if (account.wechatId != null && account.wechatId != openId) {
                throw HttpError(401, error("already_bound_error", "该账号已绑定其他微信"))
            }
            bindWeChatTo(account, openId)
        }
        return success()
    }

    // ---------------------------------------------------------------- WeChat side

    private fun authorize(): Any {
        val code = randomToken(16)
        synchronized(lock) { authCodes[code] = currentWeChatUser }
        return JsonObject().apply { addProperty("code", code) }
    }

    private fun weChatAccessToken(query: Map<String, String>): Any {
        val code = query["code"]
        synchronized(lock) {
            val openId = code?.let { authCodes.remove(it) }
                ?: throw HttpError(400, error("invalid_code", "微信授权码无效，请重新授权"))
            val token = randomToken(24)
            weChatTokens[token] = WeChatGrant(openId)
            return JsonObject().apply {
                addProperty("access_token", token)
                addProperty("open_id", openId)
            }
        }
    }

    // ---------------------------------------------------------------- profile

    private fun profile(account: Account): Any = synchronized(lock) {
        JsonObject().apply {
            addProperty("id", account.id)
            addProperty("username", account.username)
            addProperty("nickname", account.nickname)
            addProperty("avatar", account.avatar)
            addProperty("intro", account.intro)
            addProperty("wechat_id", account.wechatId)
            addProperty("wechat_name", account.wechatName)
            addProperty("mobile", account.mobile)
        }
    }

    private fun updateProfile(account: Account, body: JsonObject): Any {
        synchronized(lock) {
            body.str("avatar")?.let { account.avatar = it }
            body.str("nickname")?.let {
                if (it.isBlank()) throw HttpError(400, error("invalid_nickname", "昵称不能为空"))
                account.nickname = it
            }
            body.str("intro")?.let { account.intro = it }
        }
        return success()
    }

    // ---------------------------------------------------------------- Qiniu

    private fun qiniuConfig(query: Map<String, String>): Any {
        val bucket = query["bucket"]?.takeIf { it.isNotEmpty() } ?: "transduck"
        synchronized(lock) {
            val deadline = clock() / 1000 + 3600
            val policy = JsonObject().apply {
                addProperty("scope", bucket)
                addProperty("deadline", deadline)
            }
            // A real Qiniu upload token has an HMAC-SHA1 signature of the encoded policy, made
            // with the secret key, as its middle part. The token built below carries random bytes
            // there instead and is later accepted by looking it up in uploadGrants, with no
            // signature check.
            val encodedPolicy = Base64.getUrlEncoder().encodeToString(policy.toString().toByteArray(Charsets.UTF_8))
            // The Qiniu SDK (UpToken.parse) needs "<access key>:<sign>:<base64 policy with scope and deadline>".
            val token = "stub-access-key:" + randomToken(20) + ":" + encodedPolicy
            uploadGrants[token] = UploadGrant(bucket, deadline)
            return JsonObject().apply {
                addProperty("token", token)
                addProperty("hash", randomToken(12))
            }
        }
    }

    // ---------------------------------------------------------------- works

    private fun workJson(w: Work): JsonObject = JsonObject().apply {
        addProperty("id", w.id)
        addProperty("deleted", w.deleted)
        addProperty("json", w.json)
        addProperty("account_id", w.accountId)
        addProperty("create_date", formatMicros(w.createdMicros))
        addProperty("update_date", formatMicros(w.updatedMicros))
        addProperty("publish_status", w.publishStatus)
        addProperty("title", w.title)
        addProperty("video_url", w.videoUrl)
        addProperty("audio_url", w.audioUrl)
        addProperty("plain_text", w.plainText)
    }

    private fun listWorks(account: Account): Any = synchronized(lock) {
        JsonArray().apply {
            works.values.filter { it.accountId == account.id && !it.deleted }
                .sortedBy { it.updatedMicros }
                .forEach { add(workJson(it)) }
        }
    }

    private fun listIncrement(account: Account, query: Map<String, String>): Any {
        val datetime = query["datetime"]
        val cursor = datetime?.let { parseCursor(it) }
            ?: throw HttpError(400, error("invalid_datetime", "datetime 格式错误"))
        return synchronized(lock) {
            JsonArray().apply {
                works.values.filter { it.accountId == account.id && it.updatedMicros > cursor }
                    .sortedBy { it.updatedMicros }
                    .forEach { add(workJson(it)) }
            }
        }
    }

    private fun saveWorks(account: Account, body: JsonObject, create: Boolean): Any {
        val items = body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
        if (items == null || items.size() == 0) throw HttpError(400, error("invalid_request", "items 不能为空"))
        val parsed = items.map {
            if (!it.isJsonObject) throw HttpError(400, error("invalid_request", "请求格式错误"))
            val o = it.asJsonObject
            val id = o.str("id")?.takeIf { s -> s.isNotEmpty() } ?: throw HttpError(400, error("invalid_request", "作品 id 缺失"))
            id to o
        }
        synchronized(lock) {
            for ((id, _) in parsed) {
                val existing = works[id]
                if (!create && (existing == null || existing.deleted)) {
                    throw HttpError(404, error("voice_not_found", "作品不存在"))
                }
            }
            for ((id, o) in parsed) {
                val now = nowMicros()
                val existing = works[id]
                val json = o.str("json") ?: existing?.json ?: JsonObject().apply {
                    addProperty("id", id)
                    addProperty("audio_url", o.str("audio_url"))
                    addProperty("plain_text", o.str("plain_text"))
                }.toString()
                if (existing == null) {
                    works[id] = Work(
                        id, account.id, json, o.str("title"), o.str("video_url"), o.str("audio_url"),
                        o.str("plain_text"), "private", false, now, now
                    )
                } else {
                    existing.json = json
                    o.str("title")?.let { existing.title = it }
                    o.str("video_url")?.let { existing.videoUrl = it }
                    o.str("audio_url")?.let { existing.audioUrl = it }
                    o.str("plain_text")?.let { existing.plainText = it }
                    existing.deleted = false
                    existing.updatedMicros = now
                }
            }
        }
        return success()
    }

    private fun deleteWorks(account: Account, body: JsonObject): Any {
        val ids = body.get("ids")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: throw HttpError(400, error("invalid_request", "ids 不能为空"))
        synchronized(lock) {
            for (e in ids) {
                if (e.isJsonNull) continue
                val w = works[e.asString]?.takeIf { it.accountId == account.id } ?: continue // unknown ids are already gone, others' are left
                if (!w.deleted) {
                    w.deleted = true
                    w.updatedMicros = nowMicros()
                }
            }
        }
        return success()
    }

    private fun publish(account: Account, id: String): Any {
        synchronized(lock) {
            val w = works[id]
            if (w == null || w.deleted || w.accountId != account.id) {
                throw HttpError(404, error("voice_not_found", "作品不存在"))
            }
            w.publishStatus = "published"
            w.updatedMicros = nowMicros()
        }
        return success()
    }
}
