/*
 * Serves the app backend's upload endpoints and imitates Tencent Cloud COS object storage for
 * requests whose Host names the seeded bucket. newSignToCos issues temporary credentials and an
 * object key for each contNo. Uploads signed with those credentials are stored in CosStore, and
 * recordCommitment accepts only a key that CosStore holds. Unlike COS, objects live in memory for
 * each backend instance. Only PUT, multipart POST and abort DELETE are answered, so GET and every
 * other method gets 405. A test can also stall a chosen part number through hold and release.
 */
package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * The endpoints of the upload of a finished recording (newSignToCos, setRecordStatusUploading, recordCommitment,
 * rerecord) and the object storage the COS stand-in talks to: requests whose Host is `<bucket>.cos.<region>.myqcloud.com`
 * (bucket and region from the seed's "cos" section) are served here, signed with the temporary credentials
 * newSignToCos issued (Authorization q-sign-algorithm=sha1…, x-cos-security-token) and only for the object key it
 * allocated.
 */
object UploadRoutes {
    private const val P = "outer/easyrecord/api/interface/"

    /** What newSignToCos handed out for one contNo. */
    class Sign(val contNo: String, val serialNum: String, val bucket: String, val path: String,
               val secretId: String, val secretKey: String, val token: String, val startTime: Long, val expiredTime: Long)

    /** The storage and upload bookkeeping of one backend instance. */
    class CosStore {
        /** "<bucket>/<key>" → bytes of stored objects. */
        val objects = ConcurrentHashMap<String, ByteArray>()
        /** uploadId → (partNumber → bytes) of multipart uploads in progress. */
        val uploads = ConcurrentHashMap<String, TreeMap<Int, ByteArray>>()
        val signs = ConcurrentHashMap<String, Sign>()
        /** contNo → the recordCommitment body stored for it. */
        val commitments = ConcurrentHashMap<String, JsonObject>()
        val serial = AtomicInteger(1000)

        /** Part number a multipart upload waits at until [release] (0 = none): lets a test catch an upload midway. */
        @Volatile var holdPart = 0
        @Volatile var holding = false
        private var latch = CountDownLatch(1)

        fun release() {
            holdPart = 0
            latch.countDown()
        }

        fun hold(part: Int) {
            latch = CountDownLatch(1)
            holdPart = part
        }

        internal fun await() {
            holding = true
            try { latch.await(20, TimeUnit.SECONDS) } finally { holding = false }
        }

        fun signFor(secretId: String?) = signs.values.firstOrNull { it.secretId == secretId }
    }

    private val stores = Collections.synchronizedMap(WeakHashMap<RecordsBackend, CosStore>())

    fun cos(backend: RecordsBackend): CosStore = stores.getValue(backend)

    fun register(backend: RecordsBackend) {
        val state = backend.state
        val store = CosStore().also { stores[backend] = it }
        val cosConfig = state.seed.getAsJsonObject("cos") ?: JsonObject()
        val bucket = cosConfig.get("bucket")?.asString ?: "records-1250000000"
        val region = cosConfig.get("region")?.asString ?: "ap-shanghai"
        val seconds = cosConfig.get("credentialSeconds")?.asLong ?: 1800L

        backend.route("POST", P + "QcloudController/newSignToCos") { call ->
            val contNo = call.string("contNo") ?: throw ApiError(1, "合同号为空")
            val policies = policiesOf(state, contNo, call.agentCode())
            if (policies.any { it.get("recordStatus").asString !in setOf("K", "J") }) throw ApiError(1, "当前状态不可上传")
            val fileName = call.string("fileName") ?: "$contNo.zip"
            val serialNum = "SN" + store.serial.incrementAndGet()
            val dir = "records/$contNo/$serialNum"
            val now = System.currentTimeMillis() / 1000
            val sign = Sign(contNo, serialNum, bucket, "$dir/$fileName", "AKID" + hex(UUID.randomUUID().toString()),
                UUID.randomUUID().toString(), UUID.randomUUID().toString(), now, now + seconds)
            store.signs[contNo] = sign
            JsonObject().apply {
                addProperty("fileName", fileName)
                addProperty("contNo", contNo)
                addProperty("dir", dir)
                addProperty("serialNum", serialNum)
                addProperty("region", region)
                addProperty("isMove", false)
                addProperty("bucket", bucket)
                addProperty("path", sign.path)
                addProperty("tmpSecretId", sign.secretId)
                addProperty("tmpSecretKey", sign.secretKey)
                addProperty("sessionToken", sign.token)
                addProperty("expiredTime", sign.expiredTime)
                addProperty("startTime", sign.startTime)
            }
        }
        backend.route("POST", P + "AppRecordController/setRecordStatusUploading") { call ->
            val contNo = call.string("contNo") ?: throw ApiError(1, "合同号为空")
            val policies = policiesOf(state, contNo, call.agentCode())
            if (policies.any { it.get("recordStatus").asString !in setOf("K", "J") }) throw ApiError(1, "当前状态不可上传")
            if (store.signs[contNo] == null) throw ApiError(1, "未申请上传")
            synchronized(state.policies) {
                policies.forEach {
                    it.addProperty("recordStatus", "J")
                    it.addProperty("deviceId", call.string("deviceId") ?: "")
                }
            }
            JsonObject().apply { addProperty("contNo", contNo) }
        }
        backend.route("POST", P + "AppRecordController/recordCommitment") { call ->
            val contNo = call.string("contNo") ?: throw ApiError(1, "合同号为空")
            val policies = policiesOf(state, contNo, call.agentCode())
            val sign = store.signs[contNo] ?: throw ApiError(1, "未申请上传")
            if (policies.any { it.get("recordStatus").asString != "J" }) throw ApiError(1, "当前状态不可提交")
            if (call.string("serialNum") != sign.serialNum) throw ApiError(1, "流水号不一致")
            val key = call.string("zipUrl")?.removePrefix("/")
            if (key != sign.path || store.objects["${sign.bucket}/$key"] == null) throw ApiError(1, "未找到上传的文件")
            store.commitments[contNo] = call.body.deepCopy()
            val now = timeFormat().format(Date())
            synchronized(state.policies) {
                policies.forEach {
                    it.addProperty("recordStatus", "B")
                    it.addProperty("uploadDateTime", now)
                }
            }
            JsonObject().apply { addProperty("contNo", contNo) }
        }
        backend.route("POST", P + "AppRecordController/rerecord") { call ->
            val contNo = call.string("contNo") ?: throw ApiError(1, "合同号为空")
            val policies = policiesOf(state, contNo, call.agentCode())
            if (policies.any { it.get("recordStatus").asString !in setOf("K", "J") }) throw ApiError(1, "当前状态不可重录")
            store.signs.remove(contNo)
            synchronized(state.policies) {
                policies.forEach {
                    it.addProperty("recordStatus", "W")
                    it.remove("contNo")
                    it.remove("deviceId")
                    it.remove("recordDateTime")
                }
            }
            JsonObject().apply { addProperty("contNo", contNo) }
        }
        backend.hostRoute { request ->
            // HTTP/1.1 sends Host, HTTP/2 the :authority pseudo-header.
            val host = (request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(":") ?: return@hostRoute null
            if (host != "$bucket.cos.$region.myqcloud.com") return@hostRoute null
            cosAnswer(store, bucket, host, request)
        }
    }

    /** The agent's policies under [contNo]; none is an error. */
    private fun policiesOf(state: BackendState, contNo: String, agentCode: String): List<JsonObject> = synchronized(state.policies) {
        state.policies.filter { it.get("contNo")?.asString == contNo && it.get("agentCode").asString == agentCode }
    }.ifEmpty { throw ApiError(1, "未查询到双录记录") }

    private fun cosAnswer(store: CosStore, bucket: String, host: String, request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val key = url.encodedPath().removePrefix("/").let { java.net.URLDecoder.decode(it, "UTF-8") }
        val sign = store.signFor(authField(request, "q-ak"))
            ?: return cosError(403, "InvalidAccessKeyId", "unknown access key")
        checkSignature(request, sign, host)?.let { return cosError(403, "SignatureDoesNotMatch", it) }
        if (key != sign.path) return cosError(403, "AccessDenied", "the credentials do not cover $key")
        val uploadId = url.queryParameter("uploadId")
        val body = request.body.clone().readByteArray()
        return when {
            request.method == "PUT" && uploadId == null -> {
                store.objects["$bucket/$key"] = body
                MockResponse().setHeader("ETag", "\"${md5(body)}\"")
            }
            request.method == "POST" && url.queryParameterNames().contains("uploads") -> {
                val id = hex(UUID.randomUUID().toString())
                store.uploads[id] = TreeMap()
                xml("<InitiateMultipartUploadResult><Bucket>$bucket</Bucket><Key>$key</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
            }
            request.method == "PUT" -> {
                val n = url.queryParameter("partNumber")?.toIntOrNull() ?: return cosError(400, "InvalidArgument", "partNumber")
                if (n == store.holdPart) store.await()
                val parts = store.uploads[uploadId] ?: return cosError(404, "NoSuchUpload", "no upload $uploadId")
                synchronized(parts) { parts[n] = body }
                MockResponse().setHeader("ETag", "\"${md5(body)}\"")
            }
            // Unlike COS, which rejects parts smaller than 1 MB other than the last one when an
            // upload completes, this stub never checks part sizes.
            request.method == "POST" -> {
                val parts = store.uploads[uploadId] ?: return cosError(404, "NoSuchUpload", "no upload $uploadId")
                // Unlike COS, which parses the CompleteMultipartUpload XML, this regex matches
                // only a PartNumber element followed directly by its ETag element. Whitespace or
                // other elements between them leave that part unmatched.
                val listed = Regex("<PartNumber>(\\d+)</PartNumber><ETag>(.*?)</ETag>").findAll(String(body)).toList()
                if (listed.isEmpty()) return cosError(400, "MalformedXML", "no parts")
                val out = java.io.ByteArrayOutputStream()
                synchronized(parts) {
                    for (m in listed) {
                        val part = parts[m.groupValues[1].toInt()] ?: return cosError(400, "InvalidPart", "part ${m.groupValues[1]} missing")
                        if (m.groupValues[2].trim('"') != md5(part)) return cosError(400, "InvalidPart", "ETag of part ${m.groupValues[1]}")
                        out.write(part)
                    }
                }
                val bytes = out.toByteArray()
                store.objects["$bucket/$key"] = bytes
                store.uploads.remove(uploadId)
                xml("<CompleteMultipartUploadResult><Location>$host/$key</Location><Bucket>$bucket</Bucket><Key>$key</Key><ETag>\"${md5(bytes)}\"</ETag></CompleteMultipartUploadResult>")
            }
            request.method == "DELETE" && uploadId != null -> {
                store.uploads.remove(uploadId) ?: return cosError(404, "NoSuchUpload", "no upload $uploadId")
                MockResponse().setResponseCode(204)
            }
            else -> cosError(405, "MethodNotAllowed", request.method ?: "")
        }
    }

    private fun authField(request: RecordedRequest, name: String): String? =
        request.getHeader("Authorization")?.split("&")?.firstOrNull { it.startsWith("$name=") }?.substringAfter("=")

    /** Null when the request carries the issued token and a valid COS signature within the key time; else why not. */
    private fun checkSignature(request: RecordedRequest, sign: Sign, host: String): String? {
        if (request.getHeader("x-cos-security-token") != sign.token) return "wrong security token"
        val keyTime = authField(request, "q-key-time") ?: return "no key time"
        val now = System.currentTimeMillis() / 1000
        val (start, end) = keyTime.split(";").map { it.toLongOrNull() ?: 0L }.let { it[0] to it.getOrElse(1) { 0L } }
        if (now < start || now >= end || end > sign.expiredTime) return "credentials expired"
        val url = request.requestUrl!!
        val params = url.queryParameterNames().map { encode(it).lowercase(Locale.ROOT) to (url.queryParameter(it) ?: "") }
            .sortedBy { it.first }
        if (authField(request, "q-url-param-list") != params.joinToString(";") { it.first }) return "param list differs"
        // Only the host header goes into the string to sign, and q-header-list is never read. COS
        // signs whatever headers q-header-list names, so a client that signs more headers than
        // host fails here with "signature differs".
        val httpString = request.method!!.lowercase(Locale.ROOT) + "\n" + url.encodedPath() + "\n" +
            params.joinToString("&") { it.first + "=" + encode(it.second) } + "\nhost=" + encode(host) + "\n"
        val stringToSign = "sha1\n$keyTime\n" + hexOf(MessageDigest.getInstance("SHA-1").digest(httpString.toByteArray())) + "\n"
        val expected = hexOf(hmac(hexOf(hmac(sign.secretKey, keyTime)), stringToSign))
        return if (authField(request, "q-signature") == expected) null else "signature differs"
    }

    private fun cosError(code: Int, error: String, message: String) =
        xml("<Error><Code>$error</Code><Message>$message</Message></Error>").setResponseCode(code)

    private fun xml(body: String) = MockResponse().setHeader("Content-Type", "application/xml").setBody(body)

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun hmac(key: String, data: String): ByteArray = Mac.getInstance("HmacSHA1").run {
        init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        doFinal(data.toByteArray())
    }

    private fun md5(bytes: ByteArray) = hexOf(MessageDigest.getInstance("MD5").digest(bytes))

    private fun hexOf(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun hex(uuid: String) = uuid.replace("-", "")

    private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("GMT+8") }
}
