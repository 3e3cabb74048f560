package com.dorveria.stubs

import com.dorveria.stubs.StubHttp.HttpError
import com.dorveria.stubs.StubHttp.error
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange

/**
 * The social part of the backend stand-in, served at the backend's URL (BackendStub hands it the
 * requests it routes): authors, their videos and the video files, the recommendation feed of each
 * device, follows and likes of the signed-in accounts, and the play, download and share counts.
 * It starts empty; tests add authors and videos with [addAuthor] and [addVideo].
 *
 * Endpoints (paths relative to the backend's url; (auth) = needs "Authorization: JWT <token>"):
 *  - GET  recommend/videos?count=              -> the next videos for the caller's Device-Id, [] once all were given
 *  - GET  authors/{id}                         -> {id, nickname, avatar, title, followers_count, following_count, followed}
 *  - GET  authors/{id}/videos?page=&page_size= -> the author's videos, newest first, pages from 1
 *  - POST|DELETE authors/{id}/follow (auth)    -> {success:true}
 *  - POST|DELETE videos/{id}/like (auth)       -> {success:true}
 *  - POST videos/{id}/plays {author_id, start_time, end_time} -> {success:true}
 *  - POST videos/{id}/downloads, POST videos/{id}/shares      -> {success:true}
 *  - GET  media/videos/{id}.mp4                -> the video file
 * Videos carry "followed" and "liked" for the signed-in caller.
 */
class SocialStub(private val backend: BackendStub) {

    private class Author(val id: String, val nickname: String, val title: String)

    /** A 15 s 720x1280 video in 生活; its file is the bytes of "video <title>". */
    private class Video(val id: String, val authorId: String, val title: String) {
        val bytes = "video $title".toByteArray()
        val likes = LinkedHashSet<String>() // account ids
        var plays = 0
        var downloads = 0
        var shares = 0
        var served = 0
    }

    /** What the stand-in holds of one video, for tests. */
    data class VideoStats(val likes: Int, val plays: Int, val downloads: Int, val shares: Int, val served: Int)

    private val lock = Any()
    private var nextId = 1
    private val authors = LinkedHashMap<String, Author>()
    private val videos = LinkedHashMap<String, Video>()
    private val followers = HashMap<String, LinkedHashSet<String>>() // author id -> account ids
    private val cursors = HashMap<String, Int>() // device id -> videos recommended so far

    // ---------------------------------------------------------------- test hooks

    /** Adds an author; returns its id. */
    fun addAuthor(nickname: String, title: String = ""): String = synchronized(lock) {
        val id = "author-" + nextId++
        authors[id] = Author(id, nickname, title)
        id
    }

    /** Adds a video of [authorId], published now. Returns its id. */
    fun addVideo(authorId: String, title: String): String = synchronized(lock) {
        require(authors.containsKey(authorId)) { "no author $authorId" }
        val id = "video-" + nextId++
        videos[id] = Video(id, authorId, title)
        id
    }

    /** Forgets all authors, videos, follows and what each device was recommended. */
    fun clear() = synchronized(lock) {
        authors.clear()
        videos.clear()
        followers.clear()
        cursors.clear()
    }

    fun stats(videoId: String): VideoStats = synchronized(lock) {
        val v = videos[videoId] ?: throw IllegalArgumentException("no video $videoId")
        VideoStats(v.likes.size, v.plays, v.downloads, v.shares, v.served)
    }

    /** The accounts following [authorId]. */
    fun followerIds(authorId: String): Set<String> = synchronized(lock) { followers[authorId]?.toSet() ?: emptySet() }

    fun videoUrl(videoId: String): String = backend.url + "media/videos/$videoId.mp4"

    // ---------------------------------------------------------------- routing

    /** Answers the request when its path is one of the social routes; false leaves it to the backend. */
    fun handle(method: String, s: List<String>, ex: HttpExchange): Boolean {
        if (s.isEmpty() || s[0] !in setOf("recommend", "authors", "videos", "media")) return false
        try {
            if (s.size == 3 && s[0] == "media" && s[1] == "videos" && s[2].endsWith(".mp4")) {
                allow(method, "GET")
                sendFile(ex, s[2].removeSuffix(".mp4"))
                return true
            }
            StubHttp.sendJson(ex, 200, route(method, s, ex))
        } catch (e: HttpError) {
            StubHttp.sendJson(ex, e.status, e.body)
        }
        return true
    }

    private fun route(method: String, s: List<String>, ex: HttpExchange): Any {
        val p = s.joinToString("/")
        return when {
            p == "recommend/videos" -> { allow(method, "GET"); recommend(ex, StubHttp.query(ex)) }
            s.size == 2 && s[0] == "authors" -> { allow(method, "GET"); author(s[1], caller(ex)) }
            s.size == 3 && s[0] == "authors" && s[2] == "videos" -> { allow(method, "GET"); authorVideos(s[1], caller(ex), StubHttp.query(ex)) }
            s.size == 3 && s[0] == "authors" && s[2] == "follow" -> { allow(method, "POST", "DELETE"); follow(s[1], backend.accountOf(ex), method == "POST") }
            s.size == 3 && s[0] == "videos" && s[2] == "like" -> { allow(method, "POST", "DELETE"); like(s[1], backend.accountOf(ex), method == "POST") }
            s.size == 3 && s[0] == "videos" && s[2] == "plays" -> { allow(method, "POST"); count(s[1]) { it.plays++ } }
            s.size == 3 && s[0] == "videos" && s[2] == "downloads" -> { allow(method, "POST"); count(s[1]) { it.downloads++ } }
            s.size == 3 && s[0] == "videos" && s[2] == "shares" -> { allow(method, "POST"); count(s[1]) { it.shares++ } }
            else -> throw HttpError(404, error("not_found", "接口不存在"))
        }
    }

    private fun allow(method: String, vararg methods: String) {
        if (method !in methods) throw HttpError(405, error("method_not_allowed", "不支持的请求方法"))
    }

    /** The signed-in caller, or null for a caller without a valid token. */
    private fun caller(ex: HttpExchange): String? = try {
        backend.accountOf(ex)
    } catch (e: HttpError) {
        null
    }

    private fun success(): JsonObject = JsonObject().apply { addProperty("success", true) }

    private fun findAuthor(id: String): Author = authors[id] ?: throw HttpError(404, error("author_not_found", "作者不存在"))

    private fun findVideo(id: String): Video = videos[id] ?: throw HttpError(404, error("video_not_found", "视频不存在"))

    private fun followingCount(authorId: String): Int = followers.values.count { authorId in it }

    // ---------------------------------------------------------------- answers

    private fun recommend(ex: HttpExchange, query: Map<String, String>): Any {
        val count = query.getValue("count").toInt()
        val device = ex.requestHeaders.getFirst("Device-Id") ?: ""
        val account = caller(ex)
        synchronized(lock) {
            val all = videos.values.toList()
            val from = cursors[device] ?: 0
            val batch = all.drop(from).take(count)
            cursors[device] = from + batch.size
            return JsonArray().apply { batch.forEach { add(shareItem(it, account)) } }
        }
    }

    private fun shareItem(v: Video, account: String?): JsonObject {
        val a = authors.getValue(v.authorId)
        return videoJson(v, account).apply {
            addProperty("category", "生活")
            addProperty("source", "recommend")
            addProperty("author_id", a.id)
            addProperty("avatar", null as String?)
            addProperty("nickname", a.nickname)
            addProperty("description", a.title)
            addProperty("followers_count", followers[a.id]?.size ?: 0)
            addProperty("following_count", followingCount(a.id))
            addProperty("followed", account != null && followers[a.id]?.contains(account) == true)
            addProperty("share_count", v.shares)
            addProperty("play_count", v.plays)
        }
    }

    private fun videoJson(v: Video, account: String?): JsonObject = JsonObject().apply {
        addProperty("id", v.id)
        addProperty("title", v.title)
        addProperty("cover", null as String?)
        addProperty("url", videoUrl(v.id))
        addProperty("duration", 15_000)
        addProperty("width", 720)
        addProperty("height", 1280)
        addProperty("type", "video")
        addProperty("ratio", 720f / 1280)
        addProperty("liked", account != null && account in v.likes)
        addProperty("like_count", v.likes.size)
    }

    private fun author(id: String, account: String?): Any = synchronized(lock) {
        val a = findAuthor(id)
        JsonObject().apply {
            addProperty("id", a.id)
            addProperty("nickname", a.nickname)
            addProperty("avatar", null as String?)
            addProperty("title", a.title)
            addProperty("followers_count", followers[a.id]?.size ?: 0)
            addProperty("following_count", followingCount(a.id))
            addProperty("followed", account != null && followers[a.id]?.contains(account) == true)
        }
    }

    private fun authorVideos(id: String, account: String?, query: Map<String, String>): Any {
        val page = query.getValue("page").toInt()
        val size = query.getValue("page_size").toInt()
        synchronized(lock) {
            findAuthor(id)
            val own = videos.values.filter { it.authorId == id }.reversed()
            return JsonArray().apply {
                own.drop((page - 1) * size).take(size).forEach { add(videoJson(it, account)) }
            }
        }
    }

    private fun follow(authorId: String, account: String, follow: Boolean): Any {
        synchronized(lock) {
            findAuthor(authorId)
            val set = followers.getOrPut(authorId) { LinkedHashSet() }
            if (follow) set.add(account) else set.remove(account)
        }
        return success()
    }

    private fun like(videoId: String, account: String, like: Boolean): Any {
        synchronized(lock) {
            val v = findVideo(videoId)
            if (like) v.likes.add(account) else v.likes.remove(account)
        }
        return success()
    }

    private fun count(videoId: String, change: (Video) -> Unit): Any {
        synchronized(lock) { change(findVideo(videoId)) }
        return success()
    }

    private fun sendFile(ex: HttpExchange, videoId: String) {
        val bytes = synchronized(lock) {
            val v = findVideo(videoId)
            v.served++
            v.bytes
        }
        ex.responseHeaders.set("Content-Type", "video/mp4")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
