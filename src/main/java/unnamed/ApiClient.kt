package unnamed

import com.dalnonia.network.gson.ResponseData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.parameters
import java.io.File
import java.net.URI

/**
 * The app's HTTP client: JSON posts, form posts and file uploads against one base URL at a time.
 * Answers are parsed with Gson. The system property [HOSTS_PROPERTY], when set to a URL such as
 * http://127.0.0.1:8080, sends every request to that host instead of the one the code names.
 */
class ApiClient private constructor() {
    private val client = HttpClient(CIO) {
        engine { requestTimeout = 30_000 }
    }
    private val extraHeaders = LinkedHashMap<String, String>()
    private var baseUrl = ""

    @PublishedApi
    internal val gson = Gson()

    fun setBaseUrl(url: String, reset: Boolean) {
        baseUrl = url
        if (reset) extraHeaders.clear()
    }

    fun addHeader(name: String, value: String) {
        extraHeaders[name] = value
    }

    /** Posts [params] as a JSON object; null when the server can't be reached or answers no JSON. */
    suspend fun post(path: String, params: Map<String, Any?>): ResponseData? = try {
        val response = client.post(url(path)) {
            extraHeaders.forEach { (k, v) -> if (k != HttpHeaders.ContentType) header(k, v) }
            contentType(ContentType.Application.Json)
            setBody(gson.toJson(params))
        }
        gson.fromJson(response.bodyAsText(), ResponseData::class.java)
    } catch (e: Exception) {
        null
    }

    /** Posts [params] form-encoded and parses the answer as [T]; null when that fails. */
    suspend inline fun <reified T> postForm(path: String, params: Map<String, Any?>): T {
        val text = postFormText(path, params)
        @Suppress("UNCHECKED_CAST")
        return try {
            gson.fromJson<T>(text, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            null
        } as T
    }

    @PublishedApi
    internal suspend fun postFormText(path: String, params: Map<String, Any?>): String? = try {
        client.submitForm(url(path), parameters {
            params.forEach { (k, v) -> if (v != null) append(k, v.toString()) }
        }) {
            extraHeaders.forEach { (k, v) -> header(k, v) }
        }.bodyAsText()
    } catch (e: Exception) {
        null
    }

    /** Uploads the file at [filePath] as the multipart part "file", with [params] beside it. */
    suspend fun uploadFile(path: String, filePath: String, params: Map<String, Any?>, callback: UploadCallback) {
        try {
            val file = File(filePath)
            val response = client.submitFormWithBinaryData(url(path), formData {
                params.forEach { (k, v) -> if (v != null) append(k, v.toString()) }
                append("file", file.readBytes(), Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                })
            })
            callback.onSuccess(gson.fromJson(response.bodyAsText(), ResponseData::class.java))
        } catch (e: Exception) {
            callback.onFailure(-1, e.message)
        }
    }

    @PublishedApi
    internal fun url(path: String): String {
        val full = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val host = System.getProperty(HOSTS_PROPERTY)?.takeIf { it.isNotBlank() } ?: return full
        val uri = URI(full)
        return host.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    companion object {
        const val HOSTS_PROPERTY = "transfer.hosts"

        @get:JvmName("sharedInstance")
        val instance = ApiClient()

        fun instance() = instance

        fun getInstance() = instance
    }
}

typealias HttpManager = ApiClient

interface UploadCallback {
    fun onSuccess(data: ResponseData?)
    fun onFailure(status: Int, msg: String?)
}
