/*
 * Serves a recording backend's endpoints as mock HTTP routes: register builds a RecordState from
 * the seed's record section, stores it per backend in a weak map read by state, and installs the
 * routes. The script route issues the recording number that signing requires. Signing is a QR
 * state machine: sign sets the code to state 1, scanning sets 2, submitting sets the task's status
 * to 5 for signresult, and an unscanned code past its lifetime reads as 3. The AI checks judge
 * pixel brightness and log each verdict in checks; the voice socket needs Basic auth, then gathers
 * PCM for the recogniser.
 */
package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString

/**
 * The endpoints of a double recording (RecordActivity): server time, geocoding, start verification, the script,
 * completion, trial runs, log upload, identity session status, the three AI checks, document signing with its QR
 * code, and the speech-answer WebSocket. State lives in one [RecordState] per backend.
 */
object RecordRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val T = "outer/tpsl/api/v1/"
    private const val AI = "outer/tpslai/api/v1/check/"
    const val WS = "tpslvoice/ws/v1/check/voiceanswer"
    const val BASE = "https://records.example/"

    /** Per backend: recordings, logs, trial runs, sign tasks, QR codes, identity sessions, the speech recogniser. */
    class RecordState(seed: JsonObject) {
        val scripts: JsonObject = seed.getAsJsonObject("scripts") ?: JsonObject()
        val cities: List<JsonObject> = seed.getAsJsonArray("cities")?.map { it.asJsonObject } ?: emptyList()
        val docs: List<JsonObject> = seed.getAsJsonArray("docs")?.map { it.asJsonObject } ?: emptyList()
        val recordings = ConcurrentHashMap<String, List<String>>()     // recordingNo → busiNums
        val completions = mutableListOf<JsonObject>()
        val trialRuns = mutableListOf<JsonObject>()
        val logs = mutableListOf<JsonObject>()
        /** The AI checks answered: kind (face, idcard, policytitle), success, desc. */
        val checks = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
        val signTasks = ConcurrentHashMap<String, JsonObject>()        // docsignId → task
        val qrcodes = ConcurrentHashMap<String, JsonObject>()          // qrcodeId → {docsignId, state, created}
        val counter = AtomicInteger()
        /** Seconds a sign QR code stays valid. */
        var qrcodeTtlSeconds = 600L
        /**
         * The speech recogniser: recognised text of 16 kHz 16-bit mono PCM, or null when it cannot tell. The stand-in
         * hears silence as nothing ("") and cannot know the words of real sound (null); a test may put a recogniser here.
         */
        var recognizer: (ByteArray) -> String? = { pcm -> if (rms(pcm) < 200.0) "" else null }
    }

    private val states = java.util.Collections.synchronizedMap(java.util.WeakHashMap<RecordsBackend, RecordState>())

    fun state(backend: RecordsBackend): RecordState = states.getValue(backend)

    fun register(backend: RecordsBackend) {
        val seed = RecordsBackend.defaultSeed().let { JsonParser.parseString(it.readText()).asJsonObject }
        val st = RecordState(seed.getAsJsonObject("record") ?: JsonObject())
        states[backend] = st
        val state = backend.state
        // Identity sessions are kept by DetailRoutes (BackendState.sessions); the seed may hold ready-made ones.
        seed.getAsJsonObject("record")?.getAsJsonObject("identitySessions")?.entrySet()?.forEach { (k, v) ->
            state.sessions[k] = v.asJsonObject.deepCopy().apply { addProperty("id", k) }
        }

        backend.route("GET", P + "BbTimeController/time") {
            JsonObject().apply { addProperty("time", beijing("yyyy-MM-dd HH:mm:ss").format(Date())) }
        }
        backend.route("GET", T + "geocoding/cityinfo") { call ->
            val lon = call.query("longitude")?.toDoubleOrNull()
            val lat = call.query("latitude")?.toDoubleOrNull()
            if (lon == null || lat == null || lon !in -180.0..180.0 || lat !in -90.0..90.0) throw ApiError(1, "经纬度无效")
            val city = st.cities.minByOrNull { dist(lat, lon, it.get("latitude").asDouble, it.get("longitude").asDouble) }
                ?: throw ApiError(1, "无城市数据")
            if (dist(lat, lon, city.get("latitude").asDouble, city.get("longitude").asDouble) > 300.0) throw ApiError(1, "未找到所在城市")
            JsonObject().apply {
                addProperty("cityName", city.get("cityName").asString)
                add("adInfo", JsonObject().apply {
                    addProperty("country", "中国"); addProperty("province", city.get("province").asString)
                    addProperty("city", city.get("cityName").asString)
                })
                add("location", JsonObject().apply { addProperty("latitude", lat); addProperty("longitude", lon) })
            }
        }
        backend.route("POST", P + "AppRecordController/canrecord") { call ->
            val busiNums = busiNums(call.string("busiNums"))
            val mode = call.string("recordMode")
            val policies = busiNums.map { state.policy(it) }
            val reason = when {
                busiNums.isEmpty() -> "业务号为空"
                mode !in setOf("1", "2", "3", "4") -> "录制模式无效"
                policies.any { it == null || it.get("agentCode").asString != call.agentCode() } -> "保单不存在"
                policies.any { it!!.get("recordStatus").asString !in setOf("W", "L", "T") } -> "保单当前状态不可录制"
                else -> null
            }
            JsonObject().apply {
                addProperty("recordable", reason == null)
                addProperty("reason", reason)
                add("identityChecks", JsonArray().apply {
                    if (reason == null) people(policies.map { it!! }).map { it.asJsonObject }.filter { !it.get("certiCode").isJsonNull }.forEach { p ->
                        add(JsonObject().apply {
                            addProperty("checkResult", "Y"); addProperty("checkType", 1)
                            addProperty("certiCode", p.get("certiCode").asString); addProperty("certiType", p.get("certiType").asInt)
                            addProperty("name", p.get("name").asString)
                        })
                    }
                })
            }
        }
        backend.route("POST", P + "AppTalkController/showTalkContent") { call ->
            val busiNums = busiNums(call.string("busiNums"))
            val policies = busiNums.map { state.policy(it)?.takeIf { p -> p.get("agentCode").asString == call.agentCode() } ?: throw ApiError(1, "保单不存在: $it") }
            if (policies.isEmpty()) throw ApiError(1, "业务号为空")
            val points = JsonArray()
            val seen = HashSet<String>()
            policies.forEach { policy ->
                val script = st.scripts.getAsJsonArray(policy.get("busiNum").asString)
                    ?: st.scripts.getAsJsonArray(policy.get("recordType").asString) ?: throw ApiError(1, "未配置话术")
                script.map { it.asJsonObject }.filter { seen.add(it.get("pointID").asString) }
                    .forEach { points.add(fill(it.deepCopy(), policies)) }
            }
            val recordingNo = "RN" + System.currentTimeMillis() + "-" + st.counter.incrementAndGet()
            st.recordings[recordingNo] = busiNums
            JsonObject().apply {
                addProperty("recordingNo", recordingNo)
                add("points", points)
                add("aiCheck", JsonObject().apply { add("personsOnScreen", people(policies)) })
                addProperty("isBroadcast", "Y")
            }
        }
        backend.route("POST", P + "AppRecordController/recordCompletion") { call ->
            val busiNums = busiNums(call.string("busiNums"))
            val time = call.string("recordDateTime")
            if (busiNums.isEmpty() || time.isNullOrEmpty() || call.string("deviceId").isNullOrEmpty()) throw ApiError(1, "参数不全")
            val policies = busiNums.map { state.policy(it)?.takeIf { p -> p.get("agentCode").asString == call.agentCode() } ?: throw ApiError(1, "保单不存在: $it") }
            val contNo = "C" + beijing("yyyyMMddHHmmss").format(Date()) + st.counter.incrementAndGet()
            synchronized(state.policies) {
                policies.forEach {
                    it.addProperty("recordStatus", "K"); it.addProperty("contNo", contNo)
                    it.addProperty("recordDateTime", time); it.addProperty("deviceId", call.string("deviceId"))
                    it.addProperty("recordMode", call.string("recordMode"))
                }
            }
            synchronized(st.completions) { st.completions += call.body.deepCopy().apply { addProperty("contNo", contNo) } }
            JsonObject().apply { addProperty("contNo", contNo) }
        }
        backend.route("POST", P + "AppRecordController/trialRunInfo") { call ->
            val busiNums = busiNums(call.string("busiNums"))
            if (call.string("agentCode") != call.agentCode()) throw ApiError(1, "代理人不符")
            if (busiNums.isEmpty() || busiNums.any { state.policy(it)?.get("trial")?.asBoolean != true }) throw ApiError(1, "不是试录保单")
            if (call.string("trialDateTime").isNullOrEmpty()) throw ApiError(1, "缺少试录时间")
            synchronized(st.trialRuns) { st.trialRuns += call.body.deepCopy(); JsonObject().apply { addProperty("runs", st.trialRuns.size) } }
        }
        backend.route("POST", P + "ApplogController/applogs") { call ->
            val parts = multipart(call)
            val file = parts["logFile"] ?: throw ApiError(1, "缺少日志文件")
            val entry = JsonObject().apply {
                addProperty("appType", parts["appType"]?.text()); addProperty("applyCodes", parts["applyCodes"]?.text())
                addProperty("agentCode", call.agentCode()); addProperty("size", file.body.size)
                addProperty("text", String(file.body, Charsets.UTF_8))
            }
            synchronized(st.logs) { st.logs += entry }
            JsonObject().apply { addProperty("size", file.body.size) }
        }
        backend.route("GET", P + "identitycheck/session/status") { call ->
            val session = state.sessions[call.query("identityCheckSession") ?: ""] ?: throw ApiError(1, "会话不存在")
            if (session.has("agentCode") && session.get("agentCode").asString != call.agentCode()) throw ApiError(1, "会话不存在")
            JsonObject().apply {
                addProperty("agentCheckStatus", session.get("agentCheckStatus")?.asString ?: "0")
                addProperty("appntInsuredCheckStatus", session.get("appntInsuredCheckStatus")?.asString ?: "0")
            }
        }
        backend.route("POST", AI + "face") { call -> logged(st, "face") {
            val parts = multipart(call)
            val image = parts["imageFile"]?.let { decode(it.body) }
            val rects = parts["faceRects"]?.let { JsonParser.parseString(it.text()).asJsonArray.map { r -> r.asJsonObject } } ?: emptyList()
            val persons = parts["persons"]?.let { JsonParser.parseString(it.text()).asJsonArray.map { p -> p.asJsonObject } } ?: emptyList()
            val faces = if (image == null) emptyList() else rects.filter { contrast(image, it) > 12.0 }
            val ok = image != null && persons.isNotEmpty() && faces.size >= persons.size
            JsonObject().apply {
                addProperty("sequenceNo", parts["sequenceNo"]?.text())
                addProperty("success", ok)
                addProperty("desc", when {
                    image == null -> "图片无法解析"
                    ok -> "人脸数量符合(${faces.size}/${persons.size})"
                    else -> "人脸数量不足：检测到${faces.size}人，应有${persons.size}人"
                })
                add("result", JsonArray().apply {
                    persons.forEachIndexed { i, p ->
                        val r = faces.getOrNull(i)
                        add(JsonObject().apply {
                            add("person", p); addProperty("faceFound", r != null)
                            add("faceRect", r ?: JsonObject().apply { listOf("left", "top", "right", "bottom").forEach { addProperty(it, 0) } })
                            addProperty("faceScore", if (r != null) "%.1f".format(contrast(image!!, r)) else "0")
                            addProperty("resultDesc", if (r != null) "已检测到" else "未检测到")
                        })
                    }
                })
            }
        } }
        backend.route("POST", AI + "idcard") { call -> logged(st, "idcard") {
            val parts = multipart(call)
            val image = parts["imageFile"]?.let { decode(it.body) }
            val focus = (parts["focusRect"]?.text() ?: call.query("focusRect"))?.let { JsonParser.parseString(it).asJsonObject }
            val side = (parts["idSideType"]?.text() ?: call.query("idSideType"))?.toIntOrNull()
            val card = if (image != null && focus != null) card(image, focus) else null
            val ok = card != null && side in setOf(1, 2)
            JsonObject().apply {
                addProperty("sequenceNo", parts["sequenceNo"]?.text())
                addProperty("success", ok)
                addProperty("desc", when {
                    image == null -> "图片无法解析"
                    focus == null -> "缺少识别区域"
                    side !in setOf(1, 2) -> "证件面无效"
                    ok -> "检测到证件(${card!!.first}x${card.second})"
                    else -> "识别区域内未检测到证件"
                })
            }
        } }
        backend.route("POST", AI + "policytitle") { call -> logged(st, "policytitle") {
            val parts = multipart(call)
            val image = parts["imageFile"]?.let { decode(it.body) }
            val focus = parts["focusRect"]?.text()?.let { JsonParser.parseString(it).asJsonObject }
            val titles = parts["policyTitles"]?.let { JsonParser.parseString(it.text()).asJsonArray } ?: JsonArray()
            val ink = if (image != null && focus != null) ink(image, focus) else 0.0
            // Text is dark ink on a light cover: some but not most of the area. Which title it is, the stand-in cannot read.
            val ok = titles.size() > 0 && ink in 0.005..0.4
            JsonObject().apply {
                addProperty("sequenceNo", parts["sequenceNo"]?.text())
                addProperty("success", ok)
                addProperty("desc", if (image == null) "图片无法解析" else if (ok) "检测到标题文字，内容无法辨认" else "未检测到标题文字")
                add("result", JsonObject().apply { addProperty("matchedIdx", -1); addProperty("policyTitle", "") })
            }
        } }

        // Documents and e-signature.
        backend.route("GET", T + "docsign/doc") { call ->
            val nums = call.query("docNum")?.split("|")?.filter { it.isNotEmpty() } ?: emptyList()
            val recordingNo = call.query("recordingNo")
            if (recordingNo != null && !st.recordings.containsKey(recordingNo)) throw ApiError(1, "录制编号无效")
            JsonObject().apply {
                add("dataItems", JsonArray().apply {
                    st.docs.filter { it.get("docNum").asString in nums && it.get("docCategory").asString == call.query("docCategory") }
                        .forEach { add(docItem(it, null)) }
                })
            }
        }
        backend.route("GET", "docsign/file", needsToken = false) { call ->
            val doc = st.docs.firstOrNull { it.get("docNum").asString == call.query("docNum") }
                ?: return@route MockResponse().setResponseCode(404)
            val signer = call.query("docsignId")?.let { st.signTasks[it] }?.let { signerName(it) }
            val text = doc.get("text").asString + (signer?.let { " Signed by: $it" } ?: "")
            val pages = doc.get("pages")?.asInt ?: 1
            if (doc.get("docType").asString == "PDF") MockResponse().setHeader("Content-Type", "application/pdf").setBody(okio.Buffer().write(pdf(text, pages)))
            else MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h3>${doc.get("docName").asString}</h3><p>$text</p><script>window.ANDROID&&ANDROID.pdfFinish('ok')</script></body></html>")
        }
        backend.route("POST", T + "docsign/doc/sign") { call ->
            val nums = call.body.getAsJsonArray("docNums")?.map { it.asString } ?: emptyList()
            val recordingNo = call.string("recordingNo")
            val signers = call.body.getAsJsonArray("signers") ?: JsonArray()
            if (recordingNo == null || !st.recordings.containsKey(recordingNo)) throw ApiError(1, "录制编号无效")
            if (nums.isEmpty() || nums.any { n -> st.docs.none { it.get("docNum").asString == n } }) throw ApiError(1, "待签文件不存在")
            if (signers.size() == 0) throw ApiError(1, "缺少签署人")
            val n = st.counter.incrementAndGet()
            val docsignId = "DS$n"
            val qrcodeId = "QR$n"
            st.signTasks[docsignId] = JsonObject().apply {
                addProperty("docsignId", docsignId); addProperty("qrcodeId", qrcodeId); addProperty("status", 1)
                add("docNums", call.body.getAsJsonArray("docNums")); add("signers", signers)
                addProperty("docCategory", call.string("docCategory"))
            }
            st.qrcodes[qrcodeId] = JsonObject().apply {
                addProperty("docsignId", docsignId); addProperty("state", 1); addProperty("created", System.currentTimeMillis())
            }
            JsonObject().apply {
                addProperty("docsignId", docsignId)
                add("qrcode", JsonObject().apply {
                    addProperty("qrcodeId", qrcodeId); addProperty("qrcodeContent", BASE + "docsign/h5/scan?qrcodeId=$qrcodeId")
                })
                add("signers", JsonArray().apply {
                    signers.forEachIndexed { i, s ->
                        val p = s.asJsonObject.getAsJsonObject("person")
                        add(JsonObject().apply {
                            add("signedRoles", JsonArray().apply { add(p.get("role").asInt.toString()) })
                            addProperty("signerId", "$docsignId-$i"); addProperty("signedName", p.get("name").asString)
                        })
                    }
                })
                addProperty("trailReplayUrl", BASE + "docsign/h5/replay?docsignId=$docsignId")
            }
        }
        backend.route("GET", T + "qrcode/state") { call ->
            val qr = st.qrcodes[call.query("qrcodeId") ?: ""] ?: throw ApiError(1, "二维码不存在")
            JsonObject().apply { addProperty("qrcodeState", qrState(st, qr)) }
        }
        // The customer's phone: opening the QR address marks it scanned; the signing page posts the signature.
        backend.route("GET", "docsign/h5/scan", needsToken = false) { call ->
            val id = call.query("qrcodeId") ?: ""
            val qr = st.qrcodes[id] ?: return@route MockResponse().setResponseCode(404)
            if (qrState(st, qr) == 3) return@route MockResponse().setResponseCode(410).setBody("二维码已过期")
            qr.addProperty("state", 2)
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><form method='post' action='/docsign/h5/submit?qrcodeId=$id'><button>签署</button></form></body></html>")
        }
        backend.route("POST", "docsign/h5/submit", needsToken = false) { call ->
            val qr = st.qrcodes[call.query("qrcodeId") ?: ""] ?: return@route MockResponse().setResponseCode(404)
            if (qrState(st, qr) != 2) return@route MockResponse().setResponseCode(409).setBody("请先扫码")
            val task = st.signTasks.getValue(qr.get("docsignId").asString)
            task.addProperty("status", 5)
            task.addProperty("signTime", beijing("yyyy-MM-dd HH:mm:ss").format(Date()))
            MockResponse().setBody("签署完成")
        }
        backend.route("GET", T + "docsign/doc/signresult") { call ->
            val task = st.signTasks[call.query("docsignId") ?: ""] ?: throw ApiError(1, "签署任务不存在")
            val done = task.get("status").asInt == 5
            JsonObject().apply {
                addProperty("docsignId", task.get("docsignId").asString)
                addProperty("status", task.get("status").asInt)
                add("signedDocs", if (!done) com.google.gson.JsonNull.INSTANCE else JsonArray().apply {
                    task.getAsJsonArray("docNums").forEach { n ->
                        val doc = st.docs.first { it.get("docNum").asString == n.asString }
                        add(docItem(doc, task).apply {
                            addProperty("genDateTime", task.get("signTime").asString); add("tiffs", JsonArray())
                        })
                    }
                })
                add("signers", JsonArray().apply {
                    task.getAsJsonArray("signers").forEachIndexed { i, s ->
                        val p = s.asJsonObject.getAsJsonObject("person")
                        add(JsonObject().apply {
                            add("signer", JsonObject().apply {
                                add("roles", JsonArray().apply { add(p.get("role").asInt) })
                                addProperty("signerId", "${task.get("docsignId").asString}-$i")
                                addProperty("signerName", p.get("name").asString); addProperty("desc", "")
                            })
                            addProperty("signed", done)
                            addProperty("signTime", if (done) task.get("signTime").asString else "")
                        })
                    }
                })
            }
        }

        // The speech answer: Basic auth with the SDK's client id and secret, then the socket.
        backend.route("GET", WS, needsToken = false) { call ->
            val keys = state.appConfigs.getAsJsonObject("ACCESS_KEY")
            val expected = "Basic " + Base64.getEncoder().encodeToString(
                "${keys.get("clientId").asString}:${keys.get("clientSecret").asString}".toByteArray())
            if (call.request.getHeader("Authorization") != expected) MockResponse().setResponseCode(401)
            else MockResponse().withWebSocketUpgrade(SpeechAnswer(st))
        }
    }

    /** One answer session: the init names the expected answer, then PCM frames come until one says last. */
    private class SpeechAnswer(val st: RecordState) : WebSocketListener() {
        private var expected: String? = null
        private val pcm = java.io.ByteArrayOutputStream()
        private var reported = 0
        private var done = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            val content = msg?.getAsJsonObject("content")
            when (msg?.get("type")?.asInt) {
                1 -> {
                    expected = content?.get("expectedAnswer")?.asString
                    if (expected.isNullOrEmpty()) reply(webSocket, 1, false, "缺少期望回答", null, false)
                    else reply(webSocket, 1, false, "开始识别", null, false)
                }
                2 -> {
                    if (expected == null || done) return
                    val data = runCatching { Base64.getDecoder().decode(content?.get("voiceData")?.asString ?: "") }.getOrNull()
                        ?: return reply(webSocket, 2, false, "语音数据无效", null, false)
                    pcm.write(data)
                    val last = content?.get("last")?.asBoolean ?: false
                    // Every second of audio (16 kHz, 16 bit) or at the end, what was heard so far.
                    if (!last && pcm.size() - reported < 32000) return
                    reported = pcm.size()
                    val heard = st.recognizer(pcm.toByteArray())
                    if (heard == null) return reply(webSocket, 2, false, "无法识别语音内容", "", last)
                    // The expected words, not negated ("不清楚" is no "清楚").
                    val want = normalize(expected!!)
                    val said = normalize(heard)
                    val ok = want.isNotEmpty() && said.contains(want) && listOf("不", "没", "未").none { said.contains(it + want) }
                    if (ok) done = true
                    reply(webSocket, 2, ok, if (ok) "回答正确" else "未识别到期望回答", heard, last)
                }
                else -> webSocket.send(envelopeText(1, "消息格式错误", null))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.close(1003, "text only") }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

        private fun reply(ws: WebSocket, type: Int, success: Boolean, desc: String, text: String?, last: Boolean) {
            ws.send(envelopeText(0, "成功", JsonObject().apply {
                addProperty("type", type); addProperty("success", success); addProperty("desc", desc)
                add("result", if (text == null) com.google.gson.JsonNull.INSTANCE else JsonObject().apply {
                    addProperty("voiceText", text); addProperty("last", last)
                })
            }))
        }
    }

    private fun logged(st: RecordState, kind: String, verdict: () -> JsonObject): JsonObject = verdict().also {
        st.checks += JsonObject().apply { addProperty("kind", kind); add("success", it.get("success")); add("desc", it.get("desc")) }
    }

    private fun envelopeText(code: Int, message: String, data: JsonElement?) = RecordsBackend.GSON.toJson(JsonObject().apply {
        addProperty("code", code); addProperty("message", message); add("data", data ?: com.google.gson.JsonNull.INSTANCE)
    })

    fun normalize(s: String) = s.filter { it.isLetterOrDigit() }

    fun rms(pcm: ByteArray): Double {
        if (pcm.size < 2) return 0.0
        var sum = 0.0
        for (i in 0 until pcm.size / 2) {
            val v = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += v * v
        }
        return Math.sqrt(sum / (pcm.size / 2))
    }

    private fun qrState(st: RecordState, qr: JsonObject): Int {
        val expired = System.currentTimeMillis() - qr.get("created").asLong > st.qrcodeTtlSeconds * 1000
        return if (expired && qr.get("state").asInt != 2) 3 else qr.get("state").asInt
    }

    private fun signerName(task: JsonObject) = task.getAsJsonArray("signers").joinToString(",") {
        it.asJsonObject.getAsJsonObject("person").get("name").asString
    }

    private fun docItem(doc: JsonObject, task: JsonObject?) = JsonObject().apply {
        listOf("docCategory", "docNum", "docName", "docType").forEach { add(it, doc.get(it)) }
        addProperty("docUrl", BASE + "docsign/file?docNum=" + doc.get("docNum").asString +
            (task?.let { "&docsignId=" + it.get("docsignId").asString } ?: ""))
    }

    private fun busiNums(s: String?) = s?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    private fun beijing(pattern: String) = SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("GMT+8") }

    /** Kilometres between two points (equirectangular; fine at city scale). */
    private fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2))
        val y = Math.toRadians(lat2 - lat1)
        return Math.sqrt(x * x + y * y) * 6371.0
    }

    /** The applicant (role 2) and the insureds (role 3) of [policies], each person once. */
    private fun people(policies: List<JsonObject>) = JsonArray().apply {
        val seen = HashSet<String>()
        policies.forEach { p ->
            listOf(2 to p.getAsJsonObject("appnt")).plus(p.getAsJsonArray("insureds").map { 3 to it.asJsonObject }).forEach { (role, who) ->
                // A bank temporary policy's applicant has a name only (no ID yet).
                if (seen.add(who.get("certiCode")?.asString ?: who.get("name").asString)) add(person(role, who))
            }
        }
    }

    private fun person(role: Int, who: JsonObject) = JsonObject().apply {
        addProperty("role", role)
        listOf("name", "gender", "birthday", "certiType", "certiCode").forEach { add(it, who.get(it)) }
    }

    /** Puts the policies' people and titles where the script says "appnt" / "insureds" / "risk". */
    private fun fill(point: JsonObject, policies: List<JsonObject>): JsonObject {
        val appnt = person(2, policies.first().getAsJsonObject("appnt"))
        val all = people(policies)
        point.getAsJsonArray("postCheck")?.forEach { c ->
            val check = c.asJsonObject
            check.getAsJsonObject("faceV")?.let { it.add("persons", all) }
            check.getAsJsonObject("idR")?.let { it.add("person", appnt) }
            check.getAsJsonObject("vaR")?.let { it.add("answerer", appnt) }
            check.getAsJsonObject("ptR")?.let {
                it.add("policyTitles", JsonArray().apply {
                    policies.flatMap { p -> p.getAsJsonArray("risk").map { r -> r.asJsonObject } }.forEach { r ->
                        add(JsonObject().apply {
                            addProperty("riskName", r.get("riskName").asString)
                            addProperty("expectedTitle", r.get("riskName").asString + "条款")
                        })
                    }
                })
            }
        }
        point.getAsJsonObject("docShow")?.let { d ->
            d.add("signers", JsonArray().apply {
                add(JsonObject().apply { add("person", appnt); addProperty("comment", false); addProperty("signature", true) })
            })
        }
        return point
    }

    // Images: what the AI stand-ins can tell from pixels.
    private fun decode(bytes: ByteArray) = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    private fun luma(rgb: Int) = (((rgb shr 16) and 0xff) * 299 + ((rgb shr 8) and 0xff) * 587 + (rgb and 0xff) * 114) / 1000

    private fun box(image: java.awt.image.BufferedImage, r: JsonObject): IntArray? {
        val l = r.get("left").asInt.coerceIn(0, image.width); val t = r.get("top").asInt.coerceIn(0, image.height)
        val rt = r.get("right").asInt.coerceIn(0, image.width); val b = r.get("bottom").asInt.coerceIn(0, image.height)
        return if (rt - l < 2 || b - t < 2) null else intArrayOf(l, t, rt, b)
    }

    /** Standard deviation of brightness inside the rectangle: a uniform area has none. */
    private fun contrast(image: java.awt.image.BufferedImage, r: JsonObject): Double {
        val (l, t, rt, b) = box(image, r)?.toList() ?: return 0.0
        var n = 0; var s = 0.0; var s2 = 0.0
        for (y in t until b step 2) for (x in l until rt step 2) { val v = luma(image.getRGB(x, y)).toDouble(); n++; s += v; s2 += v * v }
        val mean = s / n
        return Math.sqrt(Math.max(0.0, s2 / n - mean * mean))
    }

    /** The box of pixels that differ from the focus area's corner colour; a card if big enough and card-shaped. */
    private fun card(image: java.awt.image.BufferedImage, r: JsonObject): Pair<Int, Int>? {
        val (l, t, rt, b) = box(image, r)?.toList() ?: return null
        val bg = luma(image.getRGB(l, t))
        var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE; var maxX = -1; var maxY = -1
        for (y in t until b) for (x in l until rt) if (Math.abs(luma(image.getRGB(x, y)) - bg) > 40) {
            minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
        }
        if (maxX < 0) return null
        val w = maxX - minX + 1; val h = maxY - minY + 1
        val ratio = w.toDouble() / h
        return if (w * h >= (rt - l) * (b - t) * 0.3 && ratio in 1.3..1.9) w to h else null
    }

    /** Share of the focus area darker than its mean by more than 60 levels. */
    private fun ink(image: java.awt.image.BufferedImage, r: JsonObject): Double {
        val (l, t, rt, b) = box(image, r)?.toList() ?: return 0.0
        var n = 0; var s = 0L
        for (y in t until b) for (x in l until rt) { s += luma(image.getRGB(x, y)); n++ }
        val mean = s / n
        var dark = 0
        for (y in t until b) for (x in l until rt) if (luma(image.getRGB(x, y)) < mean - 60) dark++
        return dark.toDouble() / n
    }

    /** A PDF of [pages] pages, each showing [text] (ASCII) and its page number, written out with its cross-reference table. */
    fun pdf(text: String, pages: Int = 1): ByteArray {
        val safe = text.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count $pages >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        for (p in 0 until pages) {
            val stream = "BT /F1 14 Tf 40 780 Td ($safe) Tj 0 -20 Td (Page ${p + 1} / $pages) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents ${5 + 2 * p} 0 R /Resources << /Font << /F1 3 0 R >> >> >>"
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    fun multipart(call: RecordsBackend.Call): Map<String, RecordsBackend.Part> =
        (call.multipart() ?: throw ApiError(1, "不是multipart请求")).filter { it.name != null }.associateBy { it.name!! }
}
