package com.dorveria.transduck.works

import com.dorveria.stubs.StandIns
import com.dorveria.transduck.client.model.AccessToken
import com.dorveria.transduck.client.model.AccountInfo
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.dance.model.JsonWord
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL

/**
 * The works of one account on the backend stand-in, seen from another device: the tests sign the
 * app in with the app's own session and change the account's works over the backend's HTTP API.
 */
class Works(val mobile: String) {

    val token: String = StandIns.backend.tokenFor(mobile)

    /** Signs the app in as this account (UserSession, as the login screens leave it). */
    fun signIn(): Works {
        val session = UserSession.getInstance()
        session.setToken(AccessToken().apply { token = this@Works.token })
        session.setUser(Gson().fromJson(call("GET", "account/profile"), AccountInfo::class.java))
        return this
    }

    /** Creates or updates works on the backend as another device of this account would. */
    fun upload(vararg works: JsonWordDance, create: Boolean = true) {
        val items = JsonArray()
        works.forEach { w ->
            items.add(JsonObject().apply {
                addProperty("id", w.id)
                addProperty("audio_url", w.audioUrl)
                addProperty("plain_text", w.plainText)
                addProperty("title", w.title)
                addProperty("json", Gson().toJson(w))
            })
        }
        call(if (create) "POST" else "PUT", "view_voices", JsonObject().apply { add("items", items) }.toString())
    }

    fun delete(vararg ids: String) {
        call("DELETE", "view_voices", JsonObject().apply {
            add("ids", JsonArray().apply { ids.forEach { add(it) } })
        }.toString())
    }

    /** The ids of the account's works on the backend that are not deleted. */
    fun remoteIds(): List<String> =
        JsonParser.parseString(call("GET", "view_voices")).asJsonArray.map { it.asJsonObject["id"].asString }

    fun call(method: String, path: String, body: String? = null): String {
        val c = URL(StandIns.backend.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "JWT $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
        return c.inputStream.use { String(it.readBytes()) }
    }

    companion object {
        private var next = 0

        /** A new account, so no test sees another's works. */
        fun newAccount(): Works = Works("139" + String.format("%08d", (System.nanoTime() / 1000 + next++) % 100_000_000))

        /** A work as the app stores it: [text] is its one sentence. */
        fun work(id: String, text: String, typeface: String = "tehei", audioUrl: String? = null,
                 background: String? = null) = JsonWordDance(
            id, duration = 3000, typefaceAlias = typeface, audioUrl = audioUrl, plainText = text,
            backgroundPicPath = background, standardTextColor = "#FFFFFF", backgroundColor = "#000000",
            wordList = listOf(JsonWord(id + "_0").apply { this.text = text; start = 0; end = 3000; isMajor = false })
        )
    }
}
