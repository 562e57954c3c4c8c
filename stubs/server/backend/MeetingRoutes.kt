package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The endpoints of the remote (TRTC) recording room: locations, the room's message log, the script read aloud
 * (with its speech audio), the WeChat invitation, the parties' identity checks and the go-ahead to record.
 * Rooms live in [BackendState.rooms] as JSON objects (roomId, busiNums, recordType, agentCode, userId of the host,
 * userSign, messages); the room creation below is the minimal one this area needs (DetailRoutes writes the full one,
 * with the same room fields). What happens in a room is kept on it: messages (the log, each with the server's msgId),
 * members (users other than the host, as the host's control messages report them), kicked, geos (userId → UserGeo),
 * identityChecks (certiCode → IdentityVerificationItem, filled as the parties pass their checks on their side),
 * slideUserId, talk (the submitted script), recordMode, finished.
 */
object MeetingRoutes {
    private const val R = "outer/tpsl/api/v1/rtc/app/"

    /** The agent's role in a room (2 applicant, 3 insured, as RoleEntity). */
    const val ROLE_AGENT = 1

    fun JsonObject.obj(name: String): JsonObject = getAsJsonObject(name) ?: JsonObject().also { add(name, it) }
    fun JsonObject.arr(name: String): JsonArray = getAsJsonArray(name) ?: JsonArray().also { add(name, it) }
    fun JsonObject.strings(name: String): List<String> = arr(name).map { it.asString }
    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    fun busiNums(room: JsonObject): List<String> = room.get("busiNums").asString.split(",").filter { it.isNotEmpty() }
    private fun JsonArray.remove(value: String) { removeAll { it.asString == value } }
    private fun JsonArray.addOnce(value: String) { if (none { it.asString == value }) add(value) }

    fun register(backend: RecordsBackend) {
        val state = backend.state
        val rtc = state.seed.getAsJsonObject("rtc")
        val meeting = state.seed.getAsJsonObject("meeting")

        fun room(call: RecordsBackend.Call, roomId: Int?): JsonObject {
            val room = roomId?.let { state.rooms[it] } ?: throw ApiError(1, "房间不存在")
            if (room.get("agentCode").asString != call.agentCode()) throw ApiError(1, "无权访问该房间")
            return room
        }

        fun sameBusiNums(call: RecordsBackend.Call, room: JsonObject) =
            call.string("busiNums")?.split(",")?.toSet() == busiNums(room).toSet()

        // The host's location, named after the nearest known place.
        backend.route("POST", R + "geo") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val lat = call.body.get("latitude")?.asDouble ?: throw ApiError(1, "缺少位置")
            val lon = call.body.get("longitude")?.asDouble ?: throw ApiError(1, "缺少位置")
            val place = meeting.getAsJsonArray("places").map { it.asJsonObject }.minByOrNull {
                val dLat = it.get("latitude").asDouble - lat
                val dLon = it.get("longitude").asDouble - lon
                dLat * dLat + dLon * dLon
            } ?: throw ApiError(1, "无法解析位置")
            val host = room.get("userId").asString
            val geo = JsonObject().apply {
                addProperty("userId", host)
                addProperty("locationName", place.get("name").asString)
                addProperty("longitude", lon)
                addProperty("latitude", lat)
                add("roles", JsonArray().apply { add(ROLE_AGENT) })
            }
            synchronized(room) { room.obj("geos").add(host, geo) }
            geo
        }
        backend.route("GET", R + "geo") { call ->
            val room = room(call, call.query("roomId")?.toIntOrNull())
            val wanted = call.query("userIds")?.split(",")?.filter { it.isNotBlank() }
            JsonObject().apply {
                add("dataItems", JsonArray().apply {
                    synchronized(room) {
                        room.obj("geos").entrySet().filter { wanted == null || it.key in wanted }.forEach { add(it.value.deepCopy()) }
                    }
                })
            }
        }

        // Appends to the room's log; control messages change the room, a talk message gets its speech audio.
        backend.route("POST", R + "message") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val type = call.string("msgType") ?: throw ApiError(1, "缺少消息类型")
            val body = call.body.get("msgBody")?.takeIf { it.isJsonObject }?.asJsonObject
            val entry = synchronized(room) {
                if (room.get("finished")?.asBoolean == true && type != "control") throw ApiError(1, "录制已结束")
                if (type == "control") {
                    val user = body?.str("userId")
                    val members = room.arr("members")
                    when (body?.get("command")?.asInt) {
                        1 -> { val to = call.string("to"); if (to == null || members.none { it.asString == to }) throw ApiError(1, "用户不在房间内")
                            members.remove(to); room.arr("kicked").addOnce(to) }
                        3 -> room.addProperty("finished", true)
                        4 -> if (user != null) members.remove(user)
                        5 -> if (user != null) { members.addOnce(user); room.arr("kicked").remove(user) }
                        8 -> if (user != null) room.addProperty("slideUserId", user)
                        else -> throw ApiError(1, "未知指令")
                    }
                }
                val log = room.arr("messages")
                call.body.deepCopy().apply { addProperty("msgId", log.size() + 1) }.also { log.add(it) }
            }
            val pointId = body?.str("pointID")
            JsonObject().apply {
                addProperty("msgId", entry.get("msgId").asLong)
                addProperty("msgType", type)
                addProperty("pointId", pointId)
                add("audioUrls", if (type == "talk") audioUrls(call, room, pointId) else null)
            }
        }
        backend.route("POST", R + "msg") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val last = call.body.get("lastMsgId")?.asInt ?: 0
            val me = call.string("userId")
            JsonObject().apply {
                add("dataItems", JsonArray().apply {
                    synchronized(room) {
                        room.arr("messages").map { it.asJsonObject }.filter {
                            it.get("msgId").asInt > last && it.str("from") != me && it.str("to").let { to -> to == "*" || to == me }
                        }.forEach { add(it.deepCopy()) }
                    }
                })
            }
        }

        backend.route("POST", R + "talk") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val infos = call.body.getAsJsonArray("talkInfos") ?: throw ApiError(1, "话术为空")
            if (infos.size() == 0) throw ApiError(1, "话术为空")
            if (!sameBusiNums(call, room)) throw ApiError(1, "保单与房间不符")
            synchronized(room) { room.add("talk", call.body.deepCopy()) }
            JsonObject().apply { addProperty("roomId", room.get("roomId").asInt); addProperty("points", infos.size()) }
        }
        // Speech audio of one sentence of a point's text (WAV; as long as the sentence takes at the room's speed).
        backend.route("GET", R + "tts", needsToken = false) { call ->
            val room = state.rooms[call.query("roomId")?.toIntOrNull()] ?: throw ApiError(1, "房间不存在")
            val talk = synchronized(room) { room.getAsJsonObject("talk") }
            val sentence = sentences(talk, call.query("pointID"))?.getOrNull(call.query("part")?.toIntOrNull() ?: -1)
                ?: return@route MockResponse().setResponseCode(404)
            val msPerChar = meeting.getAsJsonObject("ttsMsPerChar").get(talk!!.get("talkSpeed").asString)?.asInt ?: 200
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(sentence.length * msPerChar)))
        }

        backend.route("POST", R + "share") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            if (!sameBusiNums(call, room)) throw ApiError(1, "保单与房间不符")
            val share = meeting.getAsJsonObject("share")
            val roomId = room.get("roomId").asInt
            share.deepCopy().apply {
                addProperty("path", "${share.get("path").asString}?roomId=$roomId&recordType=${room.str("recordType")}")
                addProperty("hdImageUrl", base(call) + R + "share/image?roomId=$roomId")
            }
        }
        backend.route("GET", R + "share/image", needsToken = false) { call ->
            state.rooms[call.query("roomId")?.toIntOrNull()] ?: return@route MockResponse().setResponseCode(404)
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png()))
        }

        // Every party of the room's policies (applicant and insureds) must have passed its check.
        backend.route("GET", R + "ready") { call ->
            readiness(state, room(call, call.query("roomId")?.toIntOrNull()))
        }
        backend.route("POST", R + "recordable") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val ready = readiness(state, room)
            val reason = synchronized(room) {
                when {
                    !sameBusiNums(call, room) -> "保单与房间不符"
                    room.get("finished")?.asBoolean == true -> "录制已结束"
                    busiNums(room).any { state.policy(it)?.get("recordStatus")?.asString !in LoginRoutes.LISTS["0"]!! + "T" } -> "保单当前状态不可录制"
                    room.arr("members").size() == 0 -> "房间内没有客户"
                    !ready.get("pass").asBoolean -> "客户身份核验未通过"
                    call.string("recordMode") !in setOf("5", "6") -> "录制模式错误"
                    else -> null
                }
            }
            if (reason == null) synchronized(room) { room.addProperty("recordMode", call.string("recordMode")) }
            JsonObject().apply {
                addProperty("recordable", reason == null)
                addProperty("reason", reason)
                add("identityChecks", ready.get("details"))
            }
        }
    }

    /** The parties to check: applicant and insureds of the room's policies, once per certificate. */
    fun parties(state: BackendState, room: JsonObject): List<JsonObject> =
        busiNums(room).mapNotNull { state.policy(it) }.flatMap { p ->
            listOf(p.getAsJsonObject("appnt")) + p.getAsJsonArray("insureds").map { it.asJsonObject }
        }.distinctBy { it.get("certiCode").asString }

    private fun readiness(state: BackendState, room: JsonObject): JsonObject {
        val parties = parties(state, room)
        val details = JsonArray()
        var pass = parties.isNotEmpty()
        synchronized(room) {
            val checks = room.obj("identityChecks")
            for (party in parties) {
                val check = checks.getAsJsonObject(party.get("certiCode").asString)
                if (check == null || check.get("checkResult").asString != "S") pass = false
                if (check != null) details.add(check.deepCopy())
            }
        }
        return JsonObject().apply { addProperty("pass", pass); add("details", details) }
    }

    /** The sentences of the point's read-aloud text (talkTTS, else talkContent), or null without a script. */
    private fun sentences(talk: JsonObject?, pointId: String?): List<String>? {
        val info = talk?.getAsJsonArray("talkInfos")?.map { it.asJsonObject }
            ?.firstOrNull { it.get("pointID").asString == pointId } ?: return null
        val text = info.str("talkTTS") ?: info.get("talkContent").asString
        return text.split(Regex("(?<=[。！？!?])")).map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun audioUrls(call: RecordsBackend.Call, room: JsonObject, pointId: String?): JsonArray? {
        val parts = sentences(synchronized(room) { room.getAsJsonObject("talk") }, pointId) ?: return null
        val roomId = room.get("roomId").asInt
        return JsonArray().apply {
            parts.indices.forEach { add(base(call) + R + "tts?roomId=$roomId&pointID=$pointId&part=$it") }
        }
    }

    private fun base(call: RecordsBackend.Call): String =
        call.request.requestUrl!!.newBuilder().encodedPath("/").query(null).build().toString()

    /** 16 kHz mono 16-bit PCM WAV of [ms] milliseconds: a quiet 440 Hz tone. */
    fun wav(ms: Int): ByteArray {
        val samples = 16000 * ms / 1000
        val out = ByteArrayOutputStream()
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int(36 + samples * 2); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(16000); int(32000); short(2); short(16)
        out.write("data".toByteArray()); int(samples * 2)
        for (i in 0 until samples) short((3000 * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt())
        return out.toByteArray()
    }

    /** The invitation card's picture. */
    private fun png(): ByteArray {
        val image = java.awt.image.BufferedImage(120, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(0x07, 0xC1, 0x60); g.fillRect(0, 0, 120, 96); g.dispose()
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
