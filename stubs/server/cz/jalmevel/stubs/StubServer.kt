/*
 * StubServer: a small stand-in for the city's editor and SMS registration servers, for tests and the
 * start command. It keeps its state in memory and does the work those servers do, on the paths that
 * cz.jalmevel.cityguide.preparator.CityguideClient calls. Refusals come back as HTTP 200 with
 * errorCode, message and description in the JSON body, as the app expects.
 */
package cz.jalmevel.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import kotlin.random.Random

/**
 * Serves [topics] (id to name) to SMS registration; listens on 127.0.0.1:[requestedPort] (0 = any free
 * port) once started.
 */
class StubServer(private val topics: Map<Int, String> = emptyMap(), private val requestedPort: Int = 0) {

    /** An editor item as stored: the slug of its section and the fields the editor API returns. */
    class StoredItem(val section: String, val fields: Map<String, Any?>)

    private class SmsUser(val code: String, var nickname: String? = null, var topicIds: List<Int> = emptyList())

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val store = linkedMapOf<Int, StoredItem>()
    private val files = mutableMapOf<Int, ByteArray>()
    private val users = mutableMapOf<String, SmsUser>()
    private var lastItemId = 0
    private var lastAttributeId = 0
    private var server: HttpServer? = null

    val port: Int
        get() = checkNotNull(server) { "StubServer is not started" }.address.port

    /** The base URL, ending with "/". */
    val url: String
        get() = "http://127.0.0.1:$port/"

    /** The stored editor items, oldest first. */
    val items: List<StoredItem>
        get() = synchronized(this) { store.values.toList() }

    /** The verification code last issued to [phone], or null if it is not registered. */
    fun codeFor(phone: String): String? = synchronized(this) { users[phone]?.code }

    fun start(): StubServer {
        // Without it every reply waits ~40 ms for the client's delayed ACK; the JDK reads it at its first server.
        System.setProperty("sun.net.httpserver.nodelay", "true")
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.createContext("/") { handle(it) }
        server = http
        http.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.trim('/').split('/').map { decode(it.replace("+", "%2B")) }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { json.fromJson(text) as? Map<*, *> }.getOrNull().orEmpty()
            val method = exchange.requestMethod
            val answer = synchronized(this) {
                when {
                    method == "GET" && path.like("editor", "sections", "*", "items") -> listItems(path[2], query["user"])
                    method == "POST" && path.like("editor", "sections", "*", "items") -> createItem(path[2], body)
                    method == "PUT" && path.like("editor", "items", "*") -> updateItem(path[2].toInt(), query["user"], body)
                    method == "POST" && path.like("editor", "items", "*", "sell_status") ->
                        changeSellStatus(path[2].toInt(), query["user"], query["status"]?.toIntOrNull())
                    method == "GET" && path.like("files", "*") -> path[1].toIntOrNull()?.let { files[it] }
                    method == "GET" && path.like("sms", "topics") -> mapOf("topics" to topics.map { topicJson(it.key) })
                    method == "POST" && path.like("sms", "register") -> register(body)
                    method == "POST" && path.like("sms", "verify") -> verify(body)
                    method == "POST" && path.like("sms", "logout") -> logout(body)
                    else -> null
                }
            }
            when (answer) {
                null -> reply(exchange, 404, "application/json; charset=utf-8", json.toJson(refusal(404, "Not found")).toByteArray())
                is ByteArray -> reply(exchange, 200, "application/octet-stream", answer)
                else -> reply(exchange, 200, "application/json; charset=utf-8", json.toJson(answer).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // Editor

    private fun listItems(slug: String, user: String?) =
        mapOf("items" to store.values.filter { it.section == slug && it.fields["creator"] == user }.map { it.fields })

    private fun createItem(slug: String, body: Map<*, *>): Map<String, Any?> {
        val data = itemData(body) ?: return refusal(400, "Chybí název položky")
        val creator = data["oneSignalID"] as? String ?: return refusal(400, "Chybí id uživatele")
        val id = ++lastItemId
        store[id] = StoredItem(slug, itemFields(id, creator, data, emptyList()))
        return mapOf("item" to store.getValue(id).fields)
    }

    private fun updateItem(id: Int, user: String?, body: Map<*, *>): Map<String, Any?> {
        val stored = store[id] ?: return refusal(404, "Položka $id neexistuje")
        if (stored.fields["creator"] != user) return refusal(403, "Položku smí upravit jen její autor")
        val data = itemData(body) ?: return refusal(400, "Chybí název položky")
        // The sell status has its own call, so an update that does not send one keeps the stored one.
        val sellStatus = attributes(stored).filter { it["attribute_type"] == SELL_STATUS }
        val fields = itemFields(id, stored.fields["creator"] as String, data, sellStatus)
        store[id] = StoredItem(stored.section, fields)
        return mapOf("item" to fields)
    }

    private fun changeSellStatus(id: Int, user: String?, status: Int?): Map<String, Any?> {
        val stored = store[id] ?: return refusal(404, "Položka $id neexistuje")
        if (stored.fields["creator"] != user) return refusal(403, "Stav smí změnit jen autor položky")
        if (status != 0 && status != 1) return refusal(400, "Neplatný stav prodeje: $status")
        val old = attributes(stored).firstOrNull { it["attribute_type"] == SELL_STATUS }
        val attribute = mapOf("id" to (old?.get("id") ?: ++lastAttributeId), "attribute_type" to SELL_STATUS, "value" to "$status")
        val fields = stored.fields + ("attributes" to attributes(stored).filter { it !== old } + attribute)
        store[id] = StoredItem(stored.section, fields)
        return mapOf("item" to fields)
    }

    private fun itemData(body: Map<*, *>): Map<*, *>? =
        (body["data"] as? Map<*, *>)?.takeIf { !(it["title"] as? String).isNullOrBlank() }

    private fun itemFields(id: Int, creator: String, data: Map<*, *>, keep: List<Map<String, Any?>>): Map<String, Any?> {
        val sent = (data["attributes"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { storeAttribute(it) }
        return linkedMapOf(
            "id" to id, "creator" to creator, "view_type" to data["view_type"], "title" to data["title"],
            "description" to data["description"], "latitude" to data["latitude"], "longitude" to data["longitude"],
            "place" to data["place"],
            "attributes" to sent + keep.filter { old -> sent.none { it["attribute_type"] == old["attribute_type"] } }
        )
    }

    /** An attribute as sent, with an id; file data is kept as a file of the stub and replaced by its url. */
    private fun storeAttribute(attribute: Map<*, *>): Map<String, Any?> {
        val stored = attribute.entries.associate { it.key.toString() to it.value }.toMutableMap()
        stored["id"] = (attribute["id"] as? Number)?.toInt() ?: ++lastAttributeId
        val file = attribute["file"] as? Map<*, *>
        val data = file?.get("data") as? String
        if (file != null && data != null) {
            val n = files.size + 1
            files[n] = Base64.getDecoder().decode(data)
            stored["file"] = mapOf("name" to file["name"], "url" to "${url}files/$n")
        }
        return stored
    }

    @Suppress("UNCHECKED_CAST")
    private fun attributes(item: StoredItem) = item.fields["attributes"] as List<Map<String, Any?>>

    // SMS registration

    private fun register(body: Map<*, *>): Map<String, Any?> {
        val phone = body["phone"] as? String
        if (phone.isNullOrBlank()) return refusal(400, "Chybí telefonní číslo", "Vyplňte telefonní číslo.")
        val ids = (body["topics"] as? String).orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().toIntOrNull() }
        if (ids.isEmpty() || ids.any { it == null || it !in topics }) {
            return refusal(400, "Neplatná témata", "Vyberte alespoň jedno z nabízených témat.")
        }
        val code = (body["code"] as? String)?.takeIf { it.isNotEmpty() }
        val user = if (code == null) {
            SmsUser(Random.nextInt(100000, 1000000).toString()).also {
                users[phone] = it
                println("StubServer: SMS code for $phone is ${it.code}")
            }
        } else {
            val known = users[phone] ?: return unknownPhone()
            if (known.code != code) return refusal(403, "Neplatný kód", "Ověřte prosím telefonní číslo znovu.")
            known
        }
        user.nickname = body["name"] as? String
        user.topicIds = ids.filterNotNull()
        return mapOf("user" to userJson(phone, user))
    }

    private fun verify(body: Map<*, *>): Map<String, Any?> {
        val phone = body["phone"] as? String ?: return unknownPhone()
        val user = users[phone] ?: return unknownPhone()
        if (user.code != body["code"]) return refusal(403, "Neplatný kód", "Zadejte kód z poslední SMS.")
        return mapOf("user" to userJson(phone, user))
    }

    private fun logout(body: Map<*, *>): Map<String, Any?> {
        val phone = body["phone"] as? String ?: return unknownPhone()
        val user = users[phone] ?: return unknownPhone()
        if (user.code != body["code"]) return refusal(401, "Neplatný kód", "Odhlásit se lze jen s ověřeným číslem.")
        users.remove(phone)
        return emptyMap()
    }

    private fun unknownPhone() = refusal(404, "Neznámé telefonní číslo", "Zaregistrujte se prosím znovu.")

    private fun userJson(phone: String, user: SmsUser) =
        mapOf("phone" to phone, "nickname" to user.nickname, "usersTopics" to user.topicIds.map { topicJson(it) })

    private fun topicJson(id: Int) = mapOf("id" to id, "name" to topics[id])

    private fun refusal(code: Int, message: String, description: String = message) =
        mapOf("errorCode" to code, "message" to message, "description" to description)

    private fun List<String>.like(vararg pattern: String) =
        size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == this[it] }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private companion object {
        const val SELL_STATUS = "sell_status"
    }
}

/** Starts the stub on the port given as the first argument (default: any free one) and prints its URL. */
fun main(args: Array<String>) {
    val server = StubServer(mapOf(1 to "Kultura", 2 to "Sport", 3 to "Doprava"), args.firstOrNull()?.toInt() ?: 0).start()
    println("StubServer listening on ${server.url}")
}
