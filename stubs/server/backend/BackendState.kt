package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The replacement backend's data, read from the seed and kept in memory for the run: agents (authCode → agent info,
 * login mode, certificate state), the SDK configuration, configurations per organisation, and the policies with their
 * status letters. Tokens are issued at login.
 */
class BackendState(val seed: JsonObject) {
    val appConfigs: JsonObject = seed.getAsJsonObject("appConfigs")
    val agents: List<JsonObject> = seed.getAsJsonArray("agents").map { it.asJsonObject }
    val orgConfigs: JsonObject = seed.getAsJsonObject("orgConfigs")
    val policies: MutableList<JsonObject> = seed.getAsJsonArray("policies").map { it.asJsonObject }.toMutableList()
    private val tokens = ConcurrentHashMap<String, JsonObject>()
    /** Identity-check sessions (id → session) and meeting rooms (roomId → room), made by DetailRoutes. */
    val sessions = ConcurrentHashMap<String, JsonObject>()
    val rooms = ConcurrentHashMap<Int, JsonObject>()
    /** Text messages the backend sent, oldest first: {phone, text}. */
    val sms: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    fun agentByAuthCode(authCode: String?): JsonObject? = agents.firstOrNull { it.get("authCode").asString == authCode }

    fun agentByCode(agentCode: String?): JsonObject? =
        agents.firstOrNull { it.getAsJsonObject("userInfo").get("agentCode").asString == agentCode }

    fun agentByToken(token: String?): JsonObject? = token?.let { tokens[it] }

    fun issueToken(agent: JsonObject): String = UUID.randomUUID().toString().also { tokens[it] = agent }

    /** The agent's policies in [statuses] (all when null), practice ones only when [trial]. */
    fun policiesOf(agentCode: String, statuses: Set<String>?, trial: Boolean = false): List<JsonObject> = synchronized(policies) {
        policies.filter {
            it.get("agentCode").asString == agentCode && (it.get("trial")?.asBoolean ?: false) == trial &&
                (statuses == null || it.get("recordStatus").asString in statuses)
        }
    }

    fun policy(busiNum: String): JsonObject? = synchronized(policies) { policies.firstOrNull { it.get("busiNum").asString == busiNum } }

    fun toArray(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it.deepCopy()) } }

    /** Quality-check results of recorded cases by contNo, with every check point (RectifyRoutes). */
    val qcResults: JsonObject = seed.getAsJsonObject("qcResults") ?: JsonObject()
}
