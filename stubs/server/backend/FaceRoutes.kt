package backend

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse

/**
 * The face library's own services (com.evletix.tpaiface), on host recognition.example:
 *  - the licence server `GET tpaiface/license?q=type=text1~t=..~v=..~i=<device>~u=<user>~p=<pass>~`, answering
 *    `status=<int>~message=..~` as plain text. It has no licence to give: every check is refused (status [REFUSED];
 *    [MALFORMED] when the request names no device or user), and each check is logged per backend;
 *  - the face database under `face_tpcx/` (insert, query, deletebyid, isrecorded), keeping the faces per uid. A face is
 *    kept as a 16×16 grey thumbnail of the photo; a query compares the photo with the uid's faces and answers the best
 *    similarity (0..100, [MATCH] or more = the same face). Answers are JSON with non-ASCII text as \uXXXX escapes.
 */
object FaceRoutes {
    /** Licence statuses handed to the library: 0 would be licensed, and is never given. */
    const val REFUSED = 403
    const val MALFORMED = 400
    const val MATCH = 90
    private const val DB = "face_tpcx/"

    /** One backend's face services: the licence checks it answered and the enrolled faces. */
    class FaceState {
        val licenceChecks: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())
        val faces = ConcurrentHashMap<String, MutableList<Pair<String, IntArray>>>()
    }

    /** Each backend's face state, for the tests to look at (a new backend starts empty). */
    private val states = java.util.WeakHashMap<RecordsBackend, FaceState>()

    fun state(backend: RecordsBackend): FaceState = synchronized(states) { states.getValue(backend) }

    fun register(backend: RecordsBackend) {
        val face = FaceState()
        synchronized(states) { states[backend] = face }
        backend.route("GET", "tpaiface/license", needsToken = false) { call ->
            val fields = (call.query("q") ?: "").split("~").mapNotNull { line ->
                line.split("=").takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
            }.toMap()
            face.licenceChecks += fields
            val status = if (fields["type"] != "text1" || fields["i"].isNullOrEmpty() || fields["u"].isNullOrEmpty()) MALFORMED else REFUSED
            val message = if (status == MALFORMED) "bad request" else "no licence for device ${fields["i"]} user ${fields["u"]}"
            text("status=$status~message=$message~")
        }
        backend.route("POST", DB + "insert", needsToken = false) { call ->
            val parts = multipart(call)
            val uid = parts["uid"]?.let { String(it) } ?: return@route answer(1, "缺少uid")
            val uname = parts["uname"]?.let { String(it) } ?: ""
            val thumb = parts["imageFile"]?.let { thumbnail(it) } ?: return@route answer(2, "图片无法识别")
            val list = face.faces.getOrPut(uid) { java.util.Collections.synchronizedList(mutableListOf()) }
            list += uname to thumb
            answer(0, "录入成功") { addProperty("uid", uid); addProperty("uname", uname); addProperty("count", list.size) }
        }
        backend.route("POST", DB + "query", needsToken = false) { call ->
            val parts = multipart(call)
            val uid = parts["uid"]?.let { String(it) } ?: return@route answer(1, "缺少uid")
            val thumb = parts["imageFile"]?.let { thumbnail(it) } ?: return@route answer(2, "图片无法识别")
            val enrolled = face.faces[uid]?.toList().orEmpty()
            if (enrolled.isEmpty()) return@route answer(3, "该用户未录入人脸")
            val best = enrolled.maxOf { similarity(it.second, thumb) }
            answer(0, if (best >= MATCH) "识别成功" else "人脸不匹配") {
                addProperty("uid", uid); addProperty("uname", enrolled.first().first)
                addProperty("similarity", best); addProperty("match", best >= MATCH)
            }
        }
        backend.route("POST", DB + "deletebyid", needsToken = false) { call ->
            val uid = form(call)["uid"] ?: return@route answer(1, "缺少uid")
            val removed = face.faces.remove(uid)?.size ?: 0
            answer(0, "删除成功") { addProperty("uid", uid); addProperty("deleted", removed) }
        }
        backend.route("POST", DB + "isrecorded", needsToken = false) { call ->
            val uid = form(call)["uid"] ?: return@route answer(1, "缺少uid")
            val count = face.faces[uid]?.size ?: 0
            answer(0, if (count > 0) "已录入" else "未录入") { addProperty("uid", uid); addProperty("recorded", count > 0); addProperty("count", count) }
        }
    }

    private fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    private fun answer(code: Int, msg: String, fill: JsonObject.() -> Unit = {}): MockResponse {
        val json = JsonObject().apply { addProperty("code", code); addProperty("msg", msg); fill() }.toString()
        val escaped = buildString { json.forEach { c -> if (c.code < 128) append(c) else append("\\u%04x".format(c.code)) } }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(escaped)
    }

    private fun form(call: RecordsBackend.Call): Map<String, String> =
        call.request.body.clone().readUtf8().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /** The parts of a multipart/form-data body by their names. */
    private fun multipart(call: RecordsBackend.Call): Map<String, ByteArray> =
        call.multipart().orEmpty().filter { it.name != null }.associate { it.name!! to it.body }

    /** A 16×16 grey thumbnail of a photo (mean luminance per cell), or null when it is no image. */
    private fun thumbnail(bytes: ByteArray): IntArray? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val sums = LongArray(256)
        val counts = IntArray(256)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val cell = (y * 16 / image.height) * 16 + x * 16 / image.width
            sums[cell] += (299L * (rgb shr 16 and 0xff) + 587L * (rgb shr 8 and 0xff) + 114L * (rgb and 0xff)) / 1000
            counts[cell]++
        }
        return IntArray(256) { if (counts[it] == 0) 0 else (sums[it] / counts[it]).toInt() }
    }

    /** 100 for equal thumbnails, down to 0 when every cell differs by full scale. */
    private fun similarity(a: IntArray, b: IntArray): Int = 100 - a.indices.sumOf { kotlin.math.abs(a[it] - b[it]) } * 100 / (255 * a.size)
}
