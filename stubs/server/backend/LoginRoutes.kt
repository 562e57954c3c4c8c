package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The endpoints of the login and of the lists on the main screen. */
object LoginRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val T = "outer/tpsl/api/"

    /** Status letters per list type of getProcessList: pending, inspecting, finished. */
    val LISTS = mapOf(
        "0" to setOf("W", "L", "K", "J"),
        "1" to setOf("B", "X", "D", "M"),
        "2" to setOf("S", "s", "P", "p", "Q", "q")
    )

    fun register(backend: RecordsBackend) {
        val state = backend.state
        backend.route("POST", "outer/easyrecord/sys/interface/BbLoginController/login", needsToken = false) { call ->
            val agent = state.agentByAuthCode(call.string("authCode"))
                ?: throw ApiError(10001, "授权码无效")
            if (call.string("source").isNullOrEmpty() || call.string("outerDataSource").isNullOrEmpty()) {
                throw ApiError(400, "缺少来源参数")
            }
            JsonObject().apply {
                addProperty("access_token", state.issueToken(agent))
                addProperty("expires_in", 7200)
                addProperty("refresh_token", "")
                addProperty("loginMode", agent.get("loginMode").asString)
                add("userInfo", agent.getAsJsonObject("userInfo").deepCopy())
            }
        }
        backend.route("GET", P + "AppConfigurationController/appConfiguration") {
            // Each section travels as a JSON string.
            JsonObject().apply {
                add("appConfigs", JsonObject().also { out ->
                    state.appConfigs.entrySet().forEach { (key, value) -> out.addProperty(key, value.toString()) }
                })
            }
        }
        backend.route("GET", T + "v1/configs/byorgcode") { call ->
            val configs = state.orgConfigs.getAsJsonObject(call.query("orgCode") ?: "")
                ?: throw ApiError(1, "机构未配置")
            val codes = call.query("configCodes")?.split(",")
            JsonObject().apply { add("dataItems", configItems(configs, codes)) }
        }
        backend.route("GET", T + "usercenter/v1/certi/status") { call ->
            val agent = state.agentByCode(call.query("agentCode")) ?: throw ApiError(1, "未查询到代理人")
            agent.getAsJsonObject("certiStatus").deepCopy().apply { addProperty("agentCode", call.query("agentCode")) }
        }
        backend.route("POST", P + "QueryProcessController/getProcessList") { call ->
            val statuses = LISTS[call.string("listType")] ?: throw ApiError(1, "列表类型错误")
            val mine = state.policiesOf(call.agentCode(), null)
            state.toArray(withPos(state.policiesOf(call.agentCode(), statuses), call)).onEach { row ->
                // A recorded row carries its recording's policies: those under the same contNo.
                val contNo = row.asJsonObject.get("contNo")?.asString ?: return@onEach
                row.asJsonObject.addProperty("busiNums", mine.filter { it.get("contNo")?.asString == contNo }.joinToString(",") { it.get("busiNum").asString })
            }
        }
        backend.route("POST", P + "AppRecordController/getExercizeInsureList") { call ->
            state.toArray(withPos(state.policiesOf(call.agentCode(), null, trial = true), call))
        }
    }

    /** posFlag false leaves out the customer-service (POS-PS) items. */
    private fun withPos(items: List<JsonObject>, call: RecordedCall): List<JsonObject> =
        if (call.body.get("posFlag")?.asBoolean != false) items else items.filter { it.get("recordType").asString != "POS-PS" }

    /** The organisation's configs as ConfigDataItems, each value a JSON string. */
    fun configItems(configs: JsonObject, codes: List<String>?) = JsonArray().apply {
        configs.entrySet().filter { codes == null || it.key in codes }.forEach { (code, value) ->
            add(JsonObject().apply {
                addProperty("configValueType", "JSON")
                addProperty("configCode", code)
                addProperty("configValue", value.toString())
            })
        }
    }
}

private typealias RecordedCall = RecordsBackend.Call
