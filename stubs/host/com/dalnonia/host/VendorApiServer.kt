// Stand-in for the vendor's HTTP APIs the app calls (feedback ticket, log upload, e-mail of the
// download link, order report, version check): one local server that records every request and
// answers in the shapes the app parses (ResponseData / BaseResult: "code" or "status" 200 on
// success, the error code and a message on a bad request). start() points the app's client at it
// through the system property transfer.hosts.
package com.dalnonia.host

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object VendorApiServer {
    const val FEEDBACK = "/api/v1/ticket/feedback"
    const val UPLOAD = "/api/v1/ticket/upload"
    const val EMAIL = "/v1/activity/email"
    const val REPORT_ORDER = "/api/v3/report-order"
    const val VERSION = "/api/v1/app/version"

    private const val HOSTS_PROPERTY = "transfer.hosts"
    private val EMAIL_PATTERN = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    class UploadedFile(val name: String, val fileName: String?, val bytes: ByteArray)

    /** One request as it arrived: [fields] holds the form, multipart or JSON fields as text. */
    class RecordedRequest(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, List<String>>,
        val body: ByteArray,
        val fields: Map<String, String>,
        val files: Map<String, UploadedFile>
    ) {
        fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()
    }

    private var server: HttpServer? = null
    private val recorded = CopyOnWriteArrayList<RecordedRequest>()
    private val failures = HashMap<String, Int>()
    private val ticketIds = AtomicInteger(1000)
    private val lock = Object()

    /** The version the version API answers with. */
    @Volatile
    var latestVersion: String = "2.7.6"

    /**
     * Starts on a free port of 127.0.0.1 (once) and points the app's client at it; returns its URL.
     * The setting is written each time: each Robolectric sandbox has its own copy of this object
     * and server, while the setting is the JVM's.
     */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { exchange -> handle(exchange) }
            s.start()
            server = s
        }
        System.setProperty(HOSTS_PROPERTY, url())
        return url()
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(HOSTS_PROPERTY)
    }

    fun url(): String = "http://127.0.0.1:${server!!.address.port}"

    /** Forgets the recorded requests and forced failures, and answers version 2.7.6 again. */
    fun reset() {
        recorded.clear()
        synchronized(failures) { failures.clear() }
        latestVersion = "2.7.6"
    }

    /** Makes [path] answer a server error with [code] until reset(). */
    fun failWith(path: String, code: Int = 500) {
        synchronized(failures) { failures[path] = code }
    }

    fun requests(): List<RecordedRequest> = recorded.toList()

    fun requests(path: String): List<RecordedRequest> = recorded.filter { it.path == path }

    /** Waits up to [timeoutMs] for a request to [path]; null when none came. */
    fun awaitRequest(path: String, timeoutMs: Long = 5000): RecordedRequest? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                requests(path).firstOrNull()?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val request = parse(exchange)
            recorded += request
            synchronized(lock) { lock.notifyAll() }
            val forced = synchronized(failures) { failures[request.path] }
            val (httpStatus, answer) = if (forced != null) {
                forced to error(forced, "server error")
            } else {
                answer(request)
            }
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(httpStatus, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(r: RecordedRequest): Pair<Int, JsonObject> = when (r.path) {
        FEEDBACK -> {
            val missing = listOf("product_id", "subject", "useremail", "content").firstOrNull { r.fields[it].isNullOrBlank() }
            when {
                missing != null -> 200 to error(400, "missing $missing")
                !EMAIL_PATTERN.matches(r.fields["useremail"]!!) -> 200 to error(400, "invalid email")
                else -> 200 to ok(JsonObject().apply { addProperty("ticket_id", ticketIds.incrementAndGet()) })
            }
        }
        UPLOAD -> {
            val missing = listOf("product_id", "useremail").firstOrNull { r.fields[it].isNullOrBlank() }
            when {
                missing != null -> 200 to error(400, "missing $missing")
                r.files.values.none { it.bytes.isNotEmpty() } -> 200 to error(400, "missing file")
                else -> 200 to ok(JsonObject().apply {
                    addProperty("size", r.files.values.sumOf { it.bytes.size })
                })
            }
        }
        EMAIL -> {
            val email = r.fields["email"]
            when {
                r.fields["cid"].isNullOrBlank() -> 200 to error(400, "missing cid")
                email == null || !EMAIL_PATTERN.matches(email) -> 200 to error(400, "invalid email")
                else -> 200 to ok(null)
            }
        }
        REPORT_ORDER -> {
            val missing = listOf("pid", "platform_oid", "order_token", "goods_id").firstOrNull { r.fields[it].isNullOrBlank() }
            if (missing != null) 200 to error(400, "missing $missing")
            else 200 to ok(JsonObject().apply { addProperty("order_id", r.fields["platform_oid"]) })
        }
        VERSION -> 200 to ok(JsonObject().apply { addProperty("version", latestVersion) })
        else -> 404 to error(404, "not found")
    }

    /** Success in both shapes the app reads: ResponseData ("code") and BaseResult ("status"). */
    private fun ok(data: JsonObject?) = JsonObject().apply {
        addProperty("code", 200)
        addProperty("status", 200)
        addProperty("msg", "success")
        addProperty("message", "success")
        if (data != null) add("data", data)
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("status", code)
        addProperty("msg", message)
        addProperty("message", message)
    }

    private fun parse(exchange: HttpExchange): RecordedRequest {
        val body = exchange.requestBody.use { it.readBytes() }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.toList() }
        val contentType = headers["content-type"]?.firstOrNull().orEmpty()
        val fields = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, UploadedFile>()
        val query = exchange.requestURI.rawQuery
        query?.let { fields += parseForm(it) }
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> fields += parseForm(String(body, Charsets.UTF_8))
            contentType.startsWith("multipart/form-data") -> parseMultipart(body, contentType, fields, files)
            contentType.startsWith("application/json") -> fields += parseJson(String(body, Charsets.UTF_8))
        }
        return RecordedRequest(exchange.requestMethod, exchange.requestURI.rawPath, query, headers, body, fields, files)
    }

    private fun parseForm(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        val key = if (i < 0) it else it.substring(0, i)
        val value = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun parseJson(text: String): Map<String, String> {
        val element = try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            return emptyMap()
        }
        if (!element.isJsonObject) return emptyMap()
        return element.asJsonObject.entrySet().associate { (k, v) ->
            k to if (v.isJsonPrimitive) v.asString else v.toString()
        }
    }

    /** Splits a multipart body by its boundary; text parts become fields, parts with a file name files. */
    private fun parseMultipart(body: ByteArray, contentType: String, fields: MutableMap<String, String>, files: MutableMap<String, UploadedFile>) {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return
        // ISO-8859-1 maps every byte to one char, so offsets in the text are offsets in the bytes.
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        var start = text.indexOf(delimiter)
        while (start >= 0) {
            val partStart = start + delimiter.length
            if (text.startsWith("--", partStart)) break
            val next = text.indexOf(delimiter, partStart)
            if (next < 0) break
            val part = text.substring(partStart, next).removePrefix("\r\n").removeSuffix("\r\n")
            val split = part.indexOf("\r\n\r\n")
            if (split >= 0) {
                val headerLines = part.substring(0, split).split("\r\n")
                val disposition = headerLines.filter { it.lowercase().startsWith("content-disposition:") }
                    .joinToString("; ") { it.substringAfter(':') }
                val name = Regex("(?<![a-z])name=\"?([^\";]*)\"?").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("filename=\"?([^\";]*)\"?").find(disposition)?.groupValues?.get(1)
                val content = part.substring(split + 4).toByteArray(Charsets.ISO_8859_1)
                if (name != null) {
                    if (fileName != null) files[name] = UploadedFile(name, fileName, content)
                    else fields[name] = String(content, Charsets.UTF_8)
                }
            }
            start = next
        }
    }
}
