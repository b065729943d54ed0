package com.elberex.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the app's server (not part of this program): serves the REST API of TasksApiService,
 * FileUploadApiService, FavoritesService, the attestation materials and the verification groups
 * from [dataFile], checking what it is sent and keeping the state (answers, limits, isNew,
 * favourites, uploaded files) while it runs.
 */
class StubServer(dataFile: File, private val port: Int = 18080) {

    private class ApiError(val code: Int, message: String, val log: List<Int>? = null) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().create()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val pageSize = data.int("pageSize") ?: 5
    private val userId = data.int("userId") ?: 1
    private val categories = data.objects("categories")
    private val tasks = data.objects("tasks")
    private val answers = data.objects("answers").toMutableList()
    private val files = HashMap<String, Pair<String, ByteArray>>()
    private val groups = HashMap<Int, JsonObject>()
    private var server: HttpServer? = null
    private val log = CopyOnWriteArrayList<String>()

    /** Every request received, as "METHOD /path?query", in order of arrival. */
    val requests: List<String> get() = log
    private val sent = CopyOnWriteArrayList<JsonObject>()

    /** The bodies of POST tasks/{id}/answers, in order of arrival. */
    val answerBodies: List<JsonObject> get() = sent

    init {
        data.getAsJsonObject("files")?.entrySet()?.forEach { (token, file) ->
            val f = file.asJsonObject
            files[token] = f.str("name").orEmpty() to Base64.getDecoder().decode(f.str("base64").orEmpty())
        }
        fun index(list: List<JsonObject>) {
            list.forEach { groups[it.int("id")!!] = it; index(it.objects("children")) }
        }
        index(data.objects("verificationGroups"))
    }

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            respond(ex)
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange) {
        log += "${ex.requestMethod} ${ex.requestURI}"
        val seg = ex.requestURI.path.trim('/').split('/')
        val ids = seg.mapNotNull { it.toIntOrNull() }
        val q = params(ex.requestURI.rawQuery)
        val route = ex.requestMethod + " " + seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        if (route.startsWith("GET files/") && seg.size == 2) {
            val file = files[seg[1]] ?: return ex.sendResponseHeaders(404, -1)
            ex.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.first) ?: "application/octet-stream")
            ex.sendResponseHeaders(200, file.second.size.toLong())
            ex.responseBody.write(file.second)
            return
        }
        val reply = try {
            when (route) {
                "GET tasks/categories" -> gson.toJsonTree(page(categories, q).first)
                "GET tasks" -> ok(tasksPage(q))
                "GET tasks/#" -> ok(mapOf("task" to taskJson(task(ids[0]))))
                "POST tasks/#/new/clear" -> ok(task(ids[0]).addProperty("isNew", 0).let { 1 })
                "POST tasks/#/fields/#/validate" -> ok(validate(ids[0], ids[1], params(body(ex))["value"].orEmpty()))
                "POST tasks/#/answers" -> ok(sendAnswers(ids[0], json(ex).also { sent += it }))
                "GET time" -> ok(mapOf("timestamp" to System.currentTimeMillis()))
                "GET answers/#" -> ok(answerDetails(ids[0]))
                "GET answers/improvement" -> ok(improvement(q))
                "GET answers/improvement/count" -> ok(mapOf("count" to refinements().size))
                "POST files" -> ok(upload(ex))
                "POST favorites" -> ok(favorite(json(ex)))
                "GET attestation/materials" -> ok(data["materials"])
                "GET verification/groups" -> ok(verificationGroups(q))
                else -> return ex.sendResponseHeaders(404, -1)
            }
        } catch (e: ApiError) {
            error(e.code, e.message, e.log)
        } catch (e: Exception) {
            error(1007, "Bad request: ${e.message}", null)
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // region tasks

    private fun task(id: Int) = tasks.firstOrNull { it.int("id") == id } ?: throw ApiError(19001, "Task not found")

    private fun limitReached(t: JsonObject) = (t.int("answersLimit") ?: 0).let { it > 0 && (t.int("answersCount") ?: 0) >= it }

    private fun taskJson(t: JsonObject) = t.deepCopy().apply {
        remove("isClosed")
        addProperty("isAnswersLimitReached", if (limitReached(t)) 1 else 0)
    }

    private fun tasksPage(q: Map<String, String>): Any {
        val chosen = q["categoryIds"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.isNotEmpty() }
        val visible = tasks.filter { it.int("isClosed") != 1 && (chosen == null || it.int("categoryId") in chosen) }
        val (items, meta) = page(visible, q)
        return mapOf("items" to items.map(::taskJson), "meta" to meta)
    }

    private fun fields(t: JsonObject) = t.objects("fields").associateBy { it.int("id")!! }

    private fun validate(taskId: Int, fieldId: Int, value: String): Int {
        val t = task(taskId).takeIf { it.int("isClosed") != 1 } ?: throw ApiError(19001, "Task not available")
        val field = fields(t)[fieldId] ?: throw ApiError(19002, "Field not found", listOf(fieldId))
        if (limitReached(t) && refinements().none { it.int("taskId") == taskId }) throw ApiError(19009, "Answers limit reached")
        if (!valueOk(field, value)) throw ApiError(19010, "Invalid value", listOf(fieldId))
        return 1
    }

    /** The value checks of each field type, then the field's regex mask. */
    private fun valueOk(f: JsonObject, v: String): Boolean {
        val typeOk = when (f.str("type")) {
            "number" -> v.replace(',', '.').toBigDecimalOrNull() != null
            "phone" -> v.replace(Regex("[\\s()-]"), "").matches(Regex("\\+?\\d{10,15}"))
            "email" -> v.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            "datetime" -> v.split('/').map { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }.let { d ->
                d.all { it != null } && d.size <= (if (f.int("interval") == 1) 2 else 1) && (d.size < 2 || !d[1]!!.isBefore(d[0]))
            }
            else -> true
        }
        return typeOk && f.str("mask").let { it.isNullOrEmpty() || Regex(it).matches(v) }
    }

    private fun answerOk(f: JsonObject, a: JsonObject): Boolean = when (f.str("type")) {
        "dropdown_multiple_choice", "multiple_choice" -> a.ints("optionIds").let { chosen ->
            val options = f.objects("options").map { it.int("id") }
            chosen.all { it in options } && chosen.size <= (f.int("selectionLimit")?.takeIf { it > 0 } ?: Int.MAX_VALUE)
        }
        "image", "file" -> a.str("value").isNullOrEmpty() || f.int("isCompileGeolocation") != 1 ||
            a.getAsJsonObject("geolocation")?.let { it.str("latitude") != null && it.str("longitude") != null } == true
        else -> a.str("value").isNullOrEmpty() || valueOk(f, a.str("value")!!)
    }

    private fun sendAnswers(id: Int, body: JsonObject): Any {
        val t = task(id)
        if (t.int("isClosed") == 1) throw ApiError(19019, "The task is closed")
        val attempt = body.int("attemptId")?.let { attemptId ->
            refinements().firstOrNull { it.int("id") == attemptId && it.int("taskId") == id }
                ?: throw ApiError(19020, "The answer status has changed")
        }
        if (attempt == null && limitReached(t)) throw ApiError(19009, "Answers limit reached")
        val sent = body.getAsJsonObject("fields")?.entrySet()?.associate { (k, v) -> (k.toIntOrNull() ?: -1) to v.asJsonObject }.orEmpty()
        val byId = fields(t)
        fun check(code: Int, message: String, bad: Collection<Int>) {
            if (bad.isNotEmpty()) throw ApiError(code, message, bad.toList())
        }
        fun badTokens(type: String) = sent.filter { (k, a) -> byId[k]?.str("type") == type && a.str("value")?.let { it !in files } == true }.keys
        check(19002, "Unknown fields", sent.keys - byId.keys)
        check(2012, "Unknown image", badTokens("image"))
        check(2013, "Unknown file", badTokens("file"))
        check(19010, "Invalid values", sent.filter { (k, a) -> !answerOk(byId.getValue(k), a) }.keys)
        check(1007, "Required fields are empty", byId.filter { (k, f) ->
            f.int("isRequired") == 1 && sent[k].let { it == null || (it.str("value").isNullOrEmpty() && it.ints("optionIds").isEmpty()) }
        }.keys)
        val stored = JsonArray().apply { sent.forEach { (k, a) -> add(storedField(byId.getValue(k), k, a)) } }
        val answer = attempt ?: JsonObject().also {
            it.addProperty("id", (answers.mapNotNull { a -> a.int("id") }.maxOrNull() ?: 0) + 1)
            it.addProperty("taskId", id)
            it.addProperty("createdAt", System.currentTimeMillis())
            it.addProperty("reviewDate", 0)
            answers += it
            t.addProperty("answersCount", (t.int("answersCount") ?: 0) + 1)
        }
        answer.addProperty("status", if (attempt != null || t.int("isCheckRequired") == 1) "checking" else "completed")
        answer.add("fields", stored)
        listOf("startTime", "startGeolocation", "sendGeolocation").forEach { answer.add(it, body[it]) }
        return mapOf("task" to taskJson(t))
    }

    /** A sent answer kept as the answer details give it back; files are kept as tokens. */
    private fun storedField(f: JsonObject, id: Int, a: JsonObject) = JsonObject().apply {
        val type = f.str("type")
        val value = a.str("value")
        addProperty("id", id)
        addProperty("type", type)
        add("files", JsonArray())
        when (type) {
            "dropdown_multiple_choice", "multiple_choice" -> {
                addProperty("value", gson.toJson(a.ints("optionIds")))
                addProperty("text", value ?: a.str("comment"))
            }
            "datetime" -> value?.split('/')?.let { d ->
                addProperty("value", d[0].trim())
                addProperty("valueTo", d.getOrNull(1)?.trim())
                addProperty("valueMode", if (d.size > 1) "interval" else "single")
            }
            else -> {
                addProperty("value", value)
                addProperty("text", a.str("comment"))
                if (type == "image" || type == "file") value?.let { getAsJsonArray("files").add(it) }
            }
        }
    }

    // endregion

    // region answers

    private fun refinements() = answers.filter { it.str("status") == "refinement" }

    private fun answerDetails(id: Int): Any {
        val answer = answers.firstOrNull { it.int("id") == id } ?: throw ApiError(4040, "Answer not found")
        return mapOf("answer" to answer.deepCopy().apply {
            add("task", taskJson(task(answer.int("taskId")!!)))
            objects("fields").forEach { field ->
                field.add("files", gson.toJsonTree(field.strings("files").map { mapOf("url" to "http://127.0.0.1:$port/files/$it") }))
            }
        })
    }

    private fun improvement(q: Map<String, String>): Any {
        val (items, meta) = page(refinements(), q)
        return mapOf("items" to items.map {
            mapOf(
                "id" to it.int("id"), "status" to it.str("status"), "createdAt" to it["createdAt"].asLong,
                "hasComment" to if (it.str("comment").isNullOrEmpty()) 0 else 1,
                "hasStatusChanged" to (it.int("hasStatusChanged") ?: 0),
                "task" to taskJson(task(it.int("taskId")!!)), "answerPoints" to it.int("answerPoints")
            )
        }, "meta" to meta)
    }

    // endregion

    // region files, favourites, attestation, verification

    private fun upload(ex: HttpExchange): Any {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw ApiError(1007, "Multipart body expected")
        val parts = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) to part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }.toMap()
        if (parts["userId"]?.second?.trim()?.toIntOrNull() != userId) throw ApiError(1007, "Unknown user")
        val (name, content) = parts["file"] ?: throw ApiError(1007, "No file")
        val token = UUID.randomUUID().toString()
        files[token] = name.orEmpty() to content.toByteArray(Charsets.ISO_8859_1)
        return mapOf("token" to token)
    }

    private fun favorite(body: JsonObject): Int {
        if (body.str("type") != "task") throw ApiError(1007, "Unknown favourite type")
        val was = body["isFavorite"]?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asInt == 1 } ?: false
        task(body.int("id") ?: 0).addProperty("isFavorite", if (was) 0 else 1)
        return 1
    }

    private fun verificationGroups(q: Map<String, String>): Any {
        val root = groups[q["rootId"]?.toIntOrNull()] ?: throw ApiError(4040, "Group not found")
        if (root.int("noChoice") == 1) throw ApiError(4014, "No group needs to be chosen")
        val children = root.objects("children")
        if (children.isEmpty()) throw ApiError(4015, "The group has no sub-groups")
        val query = q["query"]?.trim()?.takeIf { it.length >= 2 }
        val (items, meta) = page(children.filter { query == null || it.str("name").orEmpty().contains(query, true) }, q)
        return mapOf(
            "items" to items.map { mapOf("id" to it.int("id"), "name" to it.str("name"), "hasChildren" to it.objects("children").isNotEmpty()) },
            "isLastPage" to meta.getAsJsonObject("pagination").let { it.int("currentPage")!! >= it.int("pagesCount")!! }
        )
    }

    // endregion

    // region helpers

    private fun <T> page(items: List<T>, q: Map<String, String>): Pair<List<T>, JsonObject> {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val meta = gson.toJsonTree(mapOf("pagination" to mapOf(
            "currentPage" to page, "pagesCount" to (items.size + pageSize - 1) / pageSize, "totalCount" to items.size
        ))).asJsonObject
        return items.drop((page - 1) * pageSize).take(pageSize) to meta
    }

    private fun ok(success: Any?) = JsonObject().apply { add("success", gson.toJsonTree(success)) }

    private fun error(code: Int, message: String?, log: List<Int>?) = JsonObject().apply {
        add("error", gson.toJsonTree(mapOf("code" to code, "message" to message, "log" to log)))
    }

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun json(ex: HttpExchange) = JsonParser.parseString(body(ex)).asJsonObject

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun JsonObject.int(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asInt

    private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.objects(name: String) = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()

    private fun JsonObject.ints(name: String) = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()

    private fun JsonObject.strings(name: String) = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

    // endregion
}

/** Runs the server by itself: `StubServer <data file> [port]`. */
fun main(args: Array<String>) {
    StubServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 18080).start()
}
