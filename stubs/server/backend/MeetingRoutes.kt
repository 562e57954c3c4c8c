package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The endpoints of the remote (TRTC) recording room: locations, the room's message log, the script read aloud
 * (with its speech audio), the WeChat invitation, the parties' identity checks and the go-ahead to record.
 * Rooms live in [BackendState.rooms]; the room creation below is the minimal one this area needs (the room
 * issue writes the full one).
 */
object MeetingRoutes {
    private const val R = "outer/tpsl/api/v1/rtc/app/"

    /** The agent's role in a room (2 applicant, 3 insured, as RoleEntity). */
    const val ROLE_AGENT = 1

    /** One meeting room: who made it, for which policies, and what happened in it. */
    class Room(
        val roomId: Int, val agentCode: String, val busiNums: List<String>, val recordType: String,
        val hostUserId: String, val userSign: String, val maxUserNum: Int, val userDocSliding: Boolean
    ) {
        /** userId → UserGeo. */
        val geos = LinkedHashMap<String, JsonObject>()
        /** The message log; each entry carries the server's msgId (1, 2, …). */
        val messages = ArrayList<JsonObject>()
        /** Users other than the host in the room, as the host's control messages report them. */
        val members = LinkedHashSet<String>()
        val kicked = LinkedHashSet<String>()
        /** certiCode → IdentityVerificationItem, filled as the parties pass their checks on their side. */
        val identityChecks = LinkedHashMap<String, JsonObject>()
        var slideUserId: String = hostUserId
        /** The script of SpeechContentRequest (talkInfos, talkSpeed), once submitted. */
        var talk: JsonObject? = null
        var finished = false
        var recordMode: String? = null
    }

    fun register(backend: RecordsBackend) {
        val state = backend.state
        val rtc = state.seed.getAsJsonObject("rtc")
        val nextRoomId = AtomicInteger(rtc.get("firstRoomId").asInt)

        fun room(call: RecordsBackend.Call, roomId: Int?): Room {
            val room = roomId?.let { state.rooms[it] } ?: throw ApiError(1, "房间不存在")
            if (room.agentCode != call.agentCode()) throw ApiError(1, "无权访问该房间")
            return room
        }

        backend.route("POST", R + "room") { call ->
            val busiNums = call.string("busiNums")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            if (busiNums.isEmpty() || busiNums.any { state.policy(it)?.get("agentCode")?.asString != call.agentCode() }) {
                throw ApiError(1, "保单不存在")
            }
            val roomId = nextRoomId.getAndIncrement()
            val room = Room(roomId, call.agentCode(), busiNums, call.string("recordType") ?: "",
                "${call.agentCode()}_$roomId", java.util.UUID.randomUUID().toString(),
                rtc.get("maxUserNum").asInt, rtc.get("userDocSliding").asBoolean)
            state.rooms[roomId] = room
            JsonObject().apply {
                addProperty("needIdentityCheck", false)
                addProperty("userDocSliding", room.userDocSliding)
                addProperty("roomId", roomId)
                addProperty("sdkAppId", rtc.get("sdkAppId").asInt)
                addProperty("userId", room.hostUserId)
                addProperty("userSign", room.userSign)
                addProperty("identityCheckSession", null as String?)
                addProperty("checkType", 0)
                add("agentInfo", call.agent!!.getAsJsonObject("userInfo").deepCopy())
                addProperty("maxUserNum", room.maxUserNum)
            }
        }

        // The host's location, named after the nearest known place.
        backend.route("POST", R + "geo") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val lat = call.body.get("latitude")?.asDouble ?: throw ApiError(1, "缺少位置")
            val lon = call.body.get("longitude")?.asDouble ?: throw ApiError(1, "缺少位置")
            val place = rtc.getAsJsonArray("places").map { it.asJsonObject }.minByOrNull {
                val dLat = it.get("latitude").asDouble - lat
                val dLon = it.get("longitude").asDouble - lon
                dLat * dLat + dLon * dLon
            } ?: throw ApiError(1, "无法解析位置")
            val geo = JsonObject().apply {
                addProperty("userId", room.hostUserId)
                addProperty("locationName", place.get("name").asString)
                addProperty("longitude", lon)
                addProperty("latitude", lat)
                add("roles", JsonArray().apply { add(ROLE_AGENT) })
            }
            synchronized(room) { room.geos[room.hostUserId] = geo }
            geo
        }
        backend.route("GET", R + "geo") { call ->
            val room = room(call, call.query("roomId")?.toIntOrNull())
            val wanted = call.query("userIds")?.split(",")?.filter { it.isNotBlank() }
            JsonObject().apply {
                add("dataItems", JsonArray().apply {
                    synchronized(room) {
                        room.geos.filter { wanted == null || it.key in wanted }.values.forEach { add(it.deepCopy()) }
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
                if (room.finished && type != "control") throw ApiError(1, "录制已结束")
                if (type == "control") {
                    val user = body?.get("userId")?.takeUnless { it.isJsonNull }?.asString
                    when (body?.get("command")?.asInt) {
                        1 -> { val to = call.string("to"); if (to == null || to !in room.members) throw ApiError(1, "用户不在房间内")
                            room.members -= to; room.kicked += to }
                        3 -> room.finished = true
                        4 -> if (user != null) room.members -= user
                        5 -> if (user != null) { room.members += user; room.kicked -= user }
                        8 -> if (user != null) room.slideUserId = user
                        else -> throw ApiError(1, "未知指令")
                    }
                }
                call.body.deepCopy().apply { addProperty("msgId", room.messages.size + 1) }.also { room.messages += it }
            }
            val pointId = body?.get("pointID")?.takeUnless { it.isJsonNull }?.asString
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
                        room.messages.filter {
                            it.get("msgId").asInt > last && it.get("from")?.asString != me &&
                                it.get("to")?.asString.let { to -> to == "*" || to == me }
                        }.forEach { add(it.deepCopy()) }
                    }
                })
            }
        }

        backend.route("POST", R + "talk") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val infos = call.body.getAsJsonArray("talkInfos") ?: throw ApiError(1, "话术为空")
            if (infos.size() == 0) throw ApiError(1, "话术为空")
            if (call.string("busiNums")?.split(",")?.toSet() != room.busiNums.toSet()) throw ApiError(1, "保单与房间不符")
            synchronized(room) { room.talk = call.body.deepCopy() }
            JsonObject().apply { addProperty("roomId", room.roomId); addProperty("points", infos.size()) }
        }
        // Speech audio of one sentence of a point's text (WAV; as long as the sentence takes at the room's speed).
        backend.route("GET", R + "tts", needsToken = false) { call ->
            val room = state.rooms[call.query("roomId")?.toIntOrNull()] ?: throw ApiError(1, "房间不存在")
            val sentence = sentences(room, call.query("pointID"))?.getOrNull(call.query("part")?.toIntOrNull() ?: -1)
                ?: return@route MockResponse().setResponseCode(404)
            val msPerChar = rtc.getAsJsonObject("ttsMsPerChar").get(room.talk!!.get("talkSpeed").asString)?.asInt ?: 200
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(sentence.length * msPerChar)))
        }

        backend.route("POST", R + "share") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            if (call.string("busiNums")?.split(",")?.toSet() != room.busiNums.toSet()) throw ApiError(1, "保单与房间不符")
            val share = rtc.getAsJsonObject("share")
            share.deepCopy().apply {
                addProperty("path", "${share.get("path").asString}?roomId=${room.roomId}&recordType=${room.recordType}")
                addProperty("hdImageUrl", base(call) + R + "share/image?roomId=${room.roomId}")
            }
        }
        backend.route("GET", R + "share/image", needsToken = false) { call ->
            state.rooms[call.query("roomId")?.toIntOrNull()] ?: return@route MockResponse().setResponseCode(404)
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png()))
        }

        // Every party of the room's policies (applicant and insureds) must have passed its check.
        backend.route("GET", R + "ready") { call ->
            val room = room(call, call.query("roomId")?.toIntOrNull())
            readiness(state, room)
        }
        backend.route("POST", R + "recordable") { call ->
            val room = room(call, call.body.get("roomId")?.asInt)
            val ready = readiness(state, room)
            val reason = synchronized(room) {
                when {
                    call.string("busiNums")?.split(",")?.toSet() != room.busiNums.toSet() -> "保单与房间不符"
                    room.finished -> "录制已结束"
                    room.busiNums.any { state.policy(it)?.get("recordStatus")?.asString !in LoginRoutes.LISTS["0"]!! } -> "保单当前状态不可录制"
                    room.members.isEmpty() -> "房间内没有客户"
                    !ready.get("pass").asBoolean -> "客户身份核验未通过"
                    call.string("recordMode") !in setOf("5", "6") -> "录制模式错误"
                    else -> null
                }
            }
            if (reason == null) room.recordMode = call.string("recordMode")
            JsonObject().apply {
                addProperty("recordable", reason == null)
                addProperty("reason", reason)
                add("identityChecks", ready.get("details"))
            }
        }
    }

    /** The parties to check: applicant and insureds of the room's policies, once per certificate. */
    fun parties(state: BackendState, room: Room): List<JsonObject> =
        room.busiNums.mapNotNull { state.policy(it) }.flatMap { p ->
            listOf(p.getAsJsonObject("appnt")) + p.getAsJsonArray("insureds").map { it.asJsonObject }
        }.distinctBy { it.get("certiCode").asString }

    private fun readiness(state: BackendState, room: Room): JsonObject {
        val parties = parties(state, room)
        val details = JsonArray()
        var pass = parties.isNotEmpty()
        synchronized(room) {
            for (party in parties) {
                val check = room.identityChecks[party.get("certiCode").asString]
                if (check == null || check.get("checkResult").asString != "S") pass = false
                if (check != null) details.add(check.deepCopy())
            }
        }
        return JsonObject().apply { addProperty("pass", pass); add("details", details) }
    }

    /** The sentences of the point's read-aloud text (talkTTS, else talkContent), or null without a script. */
    private fun sentences(room: Room, pointId: String?): List<String>? {
        val info = synchronized(room) { room.talk }?.getAsJsonArray("talkInfos")?.map { it.asJsonObject }
            ?.firstOrNull { it.get("pointID").asString == pointId } ?: return null
        val text = info.get("talkTTS")?.takeUnless { it.isJsonNull }?.asString ?: info.get("talkContent").asString
        return text.split(Regex("(?<=[。！？!?])")).map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun audioUrls(call: RecordsBackend.Call, room: Room, pointId: String?): JsonArray? {
        val parts = sentences(room, pointId) ?: return null
        return JsonArray().apply {
            parts.indices.forEach { add(base(call) + R + "tts?roomId=${room.roomId}&pointID=$pointId&part=$it") }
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
