package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the records backend the SDK talks to (the real server can't be had here).
 *
 * A real HTTPS server on 127.0.0.1 (port 443 by default, so the app's own URL https://records.example/ reaches it
 * once the JVM maps that name to 127.0.0.1 with -Djdk.net.hosts.file; the face database also on plain HTTP, port 80),
 * built on OkHttp's MockWebServer with a
 * dispatcher. Every answer is the envelope {code, message, data} of service.response.Response (0 success,
 * 10006 token expired, 11 busy); every call but the login needs the `sino-token` header of a token it issued.
 * Its data comes from a seed file (system property `backend.seed`, default stubs/server/seed.json) and is kept in
 * memory for the run ([BackendState]).
 */
class RecordsBackend(seed: File = defaultSeed()) : Closeable {
    val state = BackendState(JsonParser.parseString(seed.readText()).asJsonObject)
    val server = MockWebServer()
    /** Plain HTTP on port 80 for the face database, which the library addresses as http://recognition.example/face_tpcx. */
    private val plain = MockWebServer()
    private val routes = HashMap<String, Route>()
    private val hostHandlers = ArrayList<(RecordedRequest) -> MockResponse?>()

    private class Route(val needsToken: Boolean, val handler: (Call) -> Any?)

    /** One request: its JSON body, its query and the agent its token belongs to (null for the login). */
    class Call(val request: RecordedRequest, val agent: JsonObject?) {
        val body: JsonObject by lazy {
            val text = request.body.clone().readUtf8()
            if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        }

        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun string(name: String): String? = body.get(name)?.takeUnless { it.isJsonNull }?.asString
        fun agentCode(): String = agent!!.getAsJsonObject("userInfo").get("agentCode").asString

        /** The parts of a multipart/form-data body, or null when the body is not one. */
        fun multipart(): List<Part>? {
            val type = request.getHeader("Content-Type") ?: return null
            val boundary = type.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
                ?.removePrefix("boundary=")?.trim('"') ?: return null
            val data = request.body.clone().readByteArray()
            val delimiter = "--$boundary".toByteArray()
            val parts = ArrayList<Part>()
            var at = indexOf(data, delimiter, 0)
            while (at >= 0) {
                var start = at + delimiter.size
                if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
                start += 2   // CRLF after the delimiter
                val next = indexOf(data, delimiter, start)
                if (next < 0) break
                val part = data.copyOfRange(start, next - 2)   // less the CRLF before the next delimiter
                val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
                val headers = String(part, 0, headerEnd, Charsets.UTF_8).split("\r\n")
                val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                fun param(key: String) = Regex("""\b$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val contentType = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
                parts += Part(param("name"), param("filename"), contentType, part.copyOfRange(headerEnd + 4, part.size))
                at = next
            }
            return parts
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }

    /** A part of a multipart/form-data body. */
    class Part(val name: String?, val fileName: String?, val contentType: String?, val body: ByteArray) {
        fun text() = String(body, Charsets.UTF_8)
    }

    /** A refusal the app sees as a failed Response: code and message. */
    class ApiError(val code: Int, message: String) : RuntimeException(message)

    init {
        LoginRoutes.register(this)
        BankRoutes.register(this)
        RectifyRoutes.register(this)
        FaceRoutes.register(this)
        UploadRoutes.register(this)
        DetailRoutes.register(this)
        MainRoutes.register(this)
        CertiRoutes.register(this)
        MeetingRoutes.register(this)
        RecordRoutes.register(this)
    }

    /** Adds an endpoint; [path] is relative to the base URL, as in the app's Retrofit services. */
    fun route(method: String, path: String, needsToken: Boolean = true, handler: (Call) -> Any?) {
        routes["$method $path"] = Route(needsToken, handler)
    }

    /** Adds a handler for requests to other host names served here (by Host header); null = not its host. */
    fun hostRoute(handler: (RecordedRequest) -> MockResponse?) {
        hostHandlers += handler
    }

    fun start(port: Int = 443): RecordsBackend {
        // The app's URL fixes the address, so test JVMs on this machine take turns.
        lock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "records-backend.lock"),
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock()
        server.useHttps(sslContext().socketFactory, false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        })
        server.start(InetAddress.getByName("127.0.0.1"), port)
        plain.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath()?.startsWith("/face_tpcx/") == true) answer(request) else MockResponse().setResponseCode(404)
        })
        plain.start(InetAddress.getByName("127.0.0.1"), 80)
        return this
    }

    private var lock: java.nio.channels.FileLock? = null

    override fun close() {
        server.shutdown()
        plain.shutdown()
        lock?.channel()?.close()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        hostHandlers.firstNotNullOfOrNull { it(request) }?.let { return it }
        val path = request.requestUrl?.encodedPath()?.removePrefix("/") ?: ""
        val route = routes["${request.method} $path"] ?: return MockResponse().setResponseCode(404)
        val agent = if (route.needsToken) {
            state.agentByToken(request.getHeader("sino-token"))
                ?: return envelope(10006, "登录已过期，请重新登录", JsonNull.INSTANCE)
        } else null
        return try {
            // A handler that answers other than with the envelope (files, the face services) returns its MockResponse.
            val result = route.handler(Call(request, agent))
            if (result is MockResponse) result else envelope(0, "成功", GSON.toJsonTree(result))
        } catch (e: ApiError) {
            envelope(e.code, e.message ?: "", JsonNull.INSTANCE)
        }
    }

    private fun envelope(code: Int, message: String, data: JsonElement): MockResponse {
        val json = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("data", data)
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(json))
    }

    companion object {
        val GSON: Gson = Gson().newBuilder().serializeNulls().create()
        private const val PASSWORD = "changeit"

        fun defaultSeed(): File = File(System.getProperty("backend.seed") ?: locate("stubs/server/seed.json").path)

        /** A path of the repository, from the module folder (app/) or from the root. */
        fun locate(path: String): File = File("../$path").takeIf { it.exists() } ?: File(path)

        /**
         * For clients that check the server's certificate (HttpsURLConnection, Apache HttpClient): TLS that trusts
         * this backend's certificate, as a device trusts the real server's.
         */
        fun trustingContext(): SSLContext {
            val keyStore = KeyStore.getInstance("PKCS12").apply { File(TLS_FILE).inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        }

        private const val TLS_FILE = "target/tls/backend.p12"

        /** A self-made certificate for records.example (and the face services' recognition.example), made by keytool on first use. */
        private fun sslContext(): SSLContext {
            val file = File(TLS_FILE)
            if (!file.exists()) keytool(file)
            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        private fun keytool(file: File) {
            file.parentFile.mkdirs()
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "records",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=records.example",
                "-ext", "SAN=dns:records.example,dns:recognition.example,dns:localhost,dns:records-1250000000.cos.ap-shanghai.myqcloud.com,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD
            ).inheritIO().start()
            check(process.waitFor() == 0) { "keytool failed" }
        }
    }
}
