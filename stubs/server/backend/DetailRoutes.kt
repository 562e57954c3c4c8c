package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.security.SecureRandom
import java.util.UUID

/**
 * The endpoints of the policy detail screen: the policies' detail and their configs, the identity-check session
 * before a local recording, the agent's check by SMS code or by face clip, and the room of a remote recording.
 * Sessions, rooms and the text messages sent live in [BackendState] (other routes read them).
 */
object DetailRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val T = "outer/tpsl/api/"
    private const val SMS_VALID_MS = 5 * 60 * 1000L

    fun register(backend: RecordsBackend) {
        val state = backend.state
        val random = SecureRandom()

        backend.route("POST", P + "AccessDetailsController/returnMessage") { call ->
            val trial = call.body.get("trial")?.asBoolean ?: false
            JsonArray().apply { ownPolicies(state, call, trial).forEach { add(detailOf(state, it)) } }
        }
        backend.route("GET", T + "v1/configs/bybusinum") { call ->
            val policies = ownPolicies(state, call, call.query("isTrial")?.toBoolean() ?: false, call.query("busiNums"))
            val orgCode = call.agent!!.getAsJsonObject("userInfo").get("orgCode").asString
            val configs = state.orgConfigs.getAsJsonObject(orgCode)?.deepCopy() ?: throw ApiError(1, "机构未配置")
            // Each policy's own configs override the organisation's; a null takes one away.
            policies.forEach { policy ->
                policy.getAsJsonObject("configs")?.entrySet()?.forEach { (code, value) ->
                    if (value.isJsonNull) configs.remove(code) else configs.add(code, value.deepCopy())
                }
            }
            // VoiceBroadcast goes with every answer: the app reads it without naming it.
            val codes = call.query("configCodes")?.split(",")?.plus("VoiceBroadcast")
            JsonObject().apply { add("dataItems", LoginRoutes.configItems(configs, codes)) }
        }
        backend.route("POST", P + "identitycheck/session") { call ->
            val busiNums = call.string("busiNums") ?: throw ApiError(400, "缺少保单号")
            ownPolicies(state, call, null, busiNums)
            val session = newSession(state, call, busiNums)
            val appntCheck = busiNums.split(",").any { state.policy(it)?.get("appntInsuredCheck")?.asBoolean == true }
            session.addProperty("appntInsuredCheckStatus", if (appntCheck) "1" else "0")
            session.addProperty("deviceId", call.string("deviceId"))
            JsonObject().apply {
                addProperty("agentCheckStatus", session.get("agentCheckStatus").asString)
                addProperty("appntInsuredCheckStatus", session.get("appntInsuredCheckStatus").asString)
                addProperty("identityCheckSession", session.get("id").asString)
                add("agentCheckInfo", JsonObject().apply {
                    add("checkPerson", session.get("agent").deepCopy())
                    addProperty("checkType", session.get("checkType").asInt)
                })
                add("appntInsuredCheckQrcodeInfo", if (!appntCheck) JsonNull.INSTANCE else JsonObject().apply {
                    addProperty("qrcodeId", UUID.randomUUID().toString())
                    addProperty("qrcodeContent", "https://records.example/h5/identity?session=" + session.get("id").asString)
                })
            }
        }
        backend.route("POST", T + "v2/identityCheck/sms/send") { call ->
            val session = sessionOf(state, call)
            val person = samePerson(session, call.body.getAsJsonObject("person"))
            val phone = person.get("cellphone")?.takeUnless { it.isJsonNull }?.asString
            if (phone.isNullOrEmpty()) throw ApiError(1, "未预留手机号")
            val code = String.format("%06d", random.nextInt(1000000))
            synchronized(session) {
                session.addProperty("smsCode", code)
                session.addProperty("smsSentAt", System.currentTimeMillis())
            }
            state.sms += JsonObject().apply {
                addProperty("phone", phone)
                addProperty("text", "您的身份验证码为$code，5分钟内有效。")
            }
            JsonObject().apply { addProperty("requestId", call.string("requestId")) }
        }
        backend.route("POST", T + "v2/identityCheck/sms/verify") { call ->
            val session = sessionOf(state, call)
            samePerson(session, call.body.getAsJsonObject("person"))
            val pass = synchronized(session) {
                val code = session.get("smsCode")?.asString
                val fresh = System.currentTimeMillis() - (session.get("smsSentAt")?.asLong ?: 0) < SMS_VALID_MS
                (code != null && fresh && code == call.string("code")).also { if (it) session.remove("smsCode") }
            }
            if (pass) verified(session, "SMS", call.body.get("latitude"), call.body.get("longitude"))
            JsonObject().apply { addProperty("pass", pass) }
        }
        backend.route("POST", T + "v2/identityCheck/face/verify") { call ->
            val session = sessionOf(state, call)
            val person = JsonParser.parseString(call.query("userInfo") ?: throw ApiError(400, "缺少人员信息")).asJsonObject
            samePerson(session, person)
            // Stand-in for the face comparison: a clip of the session's agent that arrived with content.
            val clip = multipartPart(call, "video")
            val pass = clip != null && clip.isNotEmpty()
            if (pass) verified(session, "FACE", call.query("latitude")?.let { JsonPrimitive(it.toDouble()) },
                call.query("longitude")?.let { JsonPrimitive(it.toDouble()) })
            JsonObject().apply { addProperty("pass", pass) }
        }
        backend.route("POST", T + "v1/rtc/app/room") { call ->
            val busiNums = call.string("busiNums") ?: throw ApiError(400, "缺少保单号")
            ownPolicies(state, call, null, busiNums)
            if (call.string("agentCode") != call.agentCode()) throw ApiError(1, "代理人不符")
            val rtc = state.seed.getAsJsonObject("rtc")
            val session = newSession(state, call, busiNums)
            val room = synchronized(state.rooms) {
                val roomId = (state.rooms.keys.maxOrNull() ?: (rtc.get("firstRoomId").asInt - 1)) + 1
                JsonObject().apply {
                    addProperty("roomId", roomId)
                    addProperty("busiNums", busiNums)
                    addProperty("recordType", call.string("recordType"))
                    addProperty("agentCode", call.agentCode())
                    addProperty("userId", call.agentCode())
                    addProperty("userSign", UUID.randomUUID().toString())
                    addProperty("sessionId", session.get("id").asString)
                    add("messages", JsonArray())
                }.also { state.rooms[roomId] = it }
            }
            val checkType = if (session.get("agentCheckStatus").asString == "1") session.get("checkType").asInt else 0
            JsonObject().apply {
                addProperty("needIdentityCheck", checkType != 0)
                addProperty("userDocSliding", rtc.get("userDocSliding").asBoolean)
                addProperty("roomId", room.get("roomId").asInt)
                addProperty("sdkAppId", rtc.get("sdkAppId").asInt)
                addProperty("userId", room.get("userId").asString)
                addProperty("userSign", room.get("userSign").asString)
                addProperty("identityCheckSession", session.get("id").asString)
                addProperty("checkType", checkType)
                add("agentInfo", session.get("agent").deepCopy())
                addProperty("maxUserNum", rtc.get("maxUserNum").asInt)
            }
        }
    }

    /**
     * The policies named by [busiNums] (default: the body's busiNums), which must belong to the caller; [trial]
     * (when not null) must match their practice flag.
     */
    private fun ownPolicies(state: BackendState, call: RecordsBackend.Call, trial: Boolean?, busiNums: String? = call.string("busiNums")): List<JsonObject> {
        val nums = busiNums?.split(",")?.filter { it.isNotEmpty() }
        if (nums.isNullOrEmpty()) throw ApiError(400, "缺少保单号")
        return nums.map { num ->
            val policy = state.policy(num)
            if (policy == null || policy.get("agentCode").asString != call.agentCode() ||
                (trial != null && (policy.get("trial")?.asBoolean ?: false) != trial)) {
                throw ApiError(1, "未查询到保单$num")
            }
            policy
        }
    }

    /** A policy as PolicyDetailItem {cont, agent, viceAgent}. */
    private fun detailOf(state: BackendState, policy: JsonObject) = JsonObject().apply {
        add("cont", JsonObject().apply {
            listOf("busiNum", "prtNo", "posNo", "policyNo", "posDateTime", "aptDateTime", "recordType", "scanDateTime")
                .forEach { key -> add(key, policy.get(key)?.deepCopy() ?: JsonNull.INSTANCE) }
            addProperty("selfPolicy", policy.get("selfPolicy")?.asBoolean ?: false)
            add("appnt", policy.get("appnt").deepCopy())
            add("risk", JsonArray().apply {
                policy.getAsJsonArray("risk").forEach { risk ->
                    add(risk.asJsonObject.deepCopy().apply {
                        if (!has("insureds")) add("insureds", policy.get("insureds").deepCopy())
                    })
                }
            })
        })
        add("agent", agentOf(state, policy.get("agentCode")?.asString))
        add("viceAgent", agentOf(state, policy.get("viceAgentCode")?.asString))
    }

    private fun agentOf(state: BackendState, agentCode: String?) =
        state.agentByCode(agentCode)?.getAsJsonObject("userInfo")?.let { info ->
            JsonObject().apply {
                listOf("birthday", "agentCode", "agentType", "orgCode", "gender", "channel", "name", "phoneNo")
                    .forEach { key -> add(key, info.get(key)?.deepCopy() ?: JsonNull.INSTANCE) }
            }
        } ?: JsonNull.INSTANCE

    /**
     * A new identity-check session of the caller for [busiNums]. The agent must check (agentCheckStatus "1") when
     * their checkType is not 0 and no earlier session of theirs for the same policies has passed.
     */
    private fun newSession(state: BackendState, call: RecordsBackend.Call, busiNums: String): JsonObject {
        val info = call.agent!!.getAsJsonObject("userInfo")
        val checkType = call.agent!!.getAsJsonObject("identityCheck")?.get("checkType")?.asInt ?: 0
        val passedBefore = state.sessions.values.any {
            it.get("agentCode")?.asString == call.agentCode() && it.get("busiNums")?.asString == busiNums &&
                it.has("verifiedBy")
        }
        val id = UUID.randomUUID().toString()
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("agentCode", call.agentCode())
            addProperty("busiNums", busiNums)
            addProperty("checkType", checkType)
            addProperty("agentCheckStatus", if (checkType != 0 && !passedBefore) "1" else "0")
            add("agent", JsonObject().apply {
                addProperty("role", 1)
                add("name", info.get("name"))
                add("gender", info.get("gender"))
                add("birthday", info.get("birthday"))
                addProperty("certiType", 1)
                add("certiCode", info.get("certiCode"))
                val phone = info.get("phoneNo")?.takeUnless { it.isJsonNull }?.asString
                if (!phone.isNullOrEmpty()) addProperty("cellphone", phone)
            })
        }.also { state.sessions[id] = it }
    }

    private fun sessionOf(state: BackendState, call: RecordsBackend.Call): JsonObject {
        val session = state.sessions[call.request.getHeader("session") ?: ""] ?: throw ApiError(1, "认证会话不存在")
        if (session.get("agentCode").asString != call.agentCode()) throw ApiError(1, "认证会话不存在")
        return session
    }

    /** The person of a check must be the session's agent (same certificate). */
    private fun samePerson(session: JsonObject, person: JsonObject?): JsonObject {
        val expected = session.getAsJsonObject("agent")
        if (person == null || person.get("certiCode")?.asString != expected.get("certiCode").asString) {
            throw ApiError(1, "认证人员与会话不符")
        }
        return expected
    }

    /** The agent passed: the session is done; where it happened is kept when the app sent it. */
    private fun verified(session: JsonObject, how: String, latitude: JsonElement?, longitude: JsonElement?) = synchronized(session) {
        session.addProperty("agentCheckStatus", "0")
        session.addProperty("verifiedBy", how)
        latitude?.takeUnless { it.isJsonNull }?.let { session.add("latitude", it) }
        longitude?.takeUnless { it.isJsonNull }?.let { session.add("longitude", it) }
    }

    /** The bytes of the multipart/form-data part [name], or null. */
    private fun multipartPart(call: RecordsBackend.Call, name: String): ByteArray? =
        call.multipart()?.firstOrNull { it.name == name }?.body
}
