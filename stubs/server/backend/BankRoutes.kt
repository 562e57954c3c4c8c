package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The endpoints of bank mode: the banks, the bank policies (by application-or-policy code and bank) with their latest
 * record and QC state, temporary policies made from the H5 form, and binding a local bank recording to a policy.
 * Seed section "bank": {banks: [{bankCode, bankName, logo}], policies: [bank QueryPolicyResponse fields + agentCode,
 * recordType, latestRecordStatus, lastRecordTime, lastUploadTime, lastQcTime, appnt, stepQCResults]}.
 * Every bank policy, seeded (status latestRecordStatus) or temporary, is also entered in the backend's policy list,
 * where the recording and upload endpoints find it; binding a recording gives its entry the contNo.
 */
object BankRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val T = "outer/tpsl/api/"

    /** The bank data of one backend instance. */
    private class BankData(seed: JsonObject?) {
        val banks: List<JsonObject> = seed?.getAsJsonArray("banks")?.map { it.asJsonObject } ?: emptyList()
        val policies: MutableList<JsonObject> =
            seed?.getAsJsonArray("policies")?.map { it.asJsonObject.deepCopy() }?.toMutableList() ?: mutableListOf()
        val tempCount = AtomicInteger()
        val contCount = AtomicInteger()

        fun bank(code: String?): JsonObject? = banks.firstOrNull { it.get("bankCode").asString == code }

        fun policy(busiNum: String?): JsonObject? = synchronized(policies) {
            policies.firstOrNull { it.get("busiNum").asString == busiNum }
        }

        fun byCode(code: String?, bankCode: String?): JsonObject? = synchronized(policies) {
            policies.firstOrNull {
                it.get("bankCode").asString == bankCode && !code.isNullOrEmpty() &&
                    (it.str("applyCode") == code || it.str("policyCode") == code)
            }
        }
    }

    fun register(backend: RecordsBackend) {
        val state = backend.state
        val data = BankData(state.seed.getAsJsonObject("bank"))
        synchronized(state.policies) {
            data.policies.forEach { p ->
                state.policies += listPolicy(p.str("agentCode")!!, p.get("busiNum").asString, p.getAsJsonObject("appnt"), p.str("productName") ?: "").apply {
                    addProperty("recordStatus", p.str("latestRecordStatus"))
                    p.str("contNo")?.let { addProperty("contNo", it) }
                }
            }
        }

        backend.route("GET", T + "v1/bankrecord/app/banks/all") { call ->
            // Every bank records; broadcasting ones only when asked for.
            val items = data.banks.filter {
                (call.query("supportRecord") != "true" || it.get("supportRecord")?.asBoolean != false) &&
                    (call.query("supportBroadcast") != "true" || it.get("supportBroadcast")?.asBoolean == true)
            }
            JsonObject().apply {
                add("dataItems", JsonArray().apply {
                    items.forEach { bank ->
                        add(JsonObject().apply {
                            addProperty("bankCode", bank.get("bankCode").asString)
                            addProperty("bankName", bank.get("bankName").asString)
                            addProperty("logoUrl", CertiRoutes.baseUrl(call) + "bank/logo/${bank.get("bankCode").asString}.png")
                        })
                    }
                })
            }
        }
        data.banks.forEach { bank ->
            val code = bank.get("bankCode").asString
            backend.route("GET", "bank/logo/$code.png", needsToken = false) {
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(logo(bank.get("color").asString)))
            }
        }
        backend.route("GET", T + "v1/bankrecord/app/policy/bankpolicy") { call ->
            val code = call.query("applyOrPolicyCode")
            val bankCode = call.query("bankCode")
            if (code.isNullOrEmpty() || bankCode.isNullOrEmpty()) throw ApiError(400, "请输入投保单号并选择银行")
            val policy = data.byCode(code, bankCode) ?: throw ApiError(1, "未查询到该银行的保单信息")
            JsonObject().apply {
                listOf("busiNum", "applyCode", "policyCode", "applyDate", "appntName", "bankCode", "productCode",
                    "productName", "appntCertiType", "appntCertiCode", "bankEmpName").forEach { add(it, policy.get(it)) }
                addProperty("bankName", data.bank(bankCode)?.get("bankName")?.asString)
            }
        }
        backend.route("POST", P + "bankrec/policy/qcresult") { call ->
            val policy = data.policy(call.string("busiNum")) ?: throw ApiError(1, "未查询到质检结果")
            JsonObject().apply {
                listOf("busiNum", "bankCode", "recordType", "productName", "latestRecordStatus", "lastRecordTime",
                    "lastUploadTime", "lastQcTime", "appnt", "stepQCResults").forEach { add(it, policy.get(it)?.deepCopy()) }
                addProperty("bankName", data.bank(policy.str("bankCode"))?.get("bankName")?.asString)
            }
        }
        backend.route("POST", T + "v1/bankrecord/app/policy/temppolicy") { call ->
            val bankCode = call.string("bankCode")
            if (data.bank(bankCode) == null) throw ApiError(1, "银行不存在")
            listOf("appntName", "productCode", "productCodeName").forEach {
                if (call.string(it).isNullOrEmpty()) throw ApiError(400, "投保信息不完整")
            }
            val busiNum = "BT%05d".format(data.tempCount.incrementAndGet())
            val appnt = JsonObject().apply { addProperty("name", call.string("appntName")) }
            synchronized(data.policies) {
                data.policies += JsonObject().apply {
                    addProperty("busiNum", busiNum)
                    addProperty("agentCode", call.agentCode())
                    addProperty("bankCode", bankCode)
                    addProperty("appntName", call.string("appntName"))
                    addProperty("productCode", call.string("productCode"))
                    addProperty("productName", call.string("productCodeName"))
                    addProperty("recordType", "NB")
                    addProperty("latestRecordStatus", "W")
                    add("appnt", appnt)
                    add("form", call.body.deepCopy())
                    addProperty("temp", true)
                }
            }
            // Usable by the recording endpoints like any policy: waiting to be recorded.
            synchronized(state.policies) { state.policies += listPolicy(call.agentCode(), busiNum, appnt, call.string("productCodeName")!!) }
            JsonObject().apply {
                addProperty("busiNums", busiNum)
                addProperty("recordType", "NB")
            }
        }
        backend.route("POST", P + "bankrec/record/completion") { call ->
            val busiNum = call.string("busiNums")
            val policy = data.policy(busiNum) ?: throw ApiError(1, "未查询到保单信息")
            listOf("source", "comCode", "recordDateTime", "deviceId").forEach {
                if (call.string(it).isNullOrEmpty()) throw ApiError(400, "缺少参数$it")
            }
            val contNo = "BC%05d".format(data.contCount.incrementAndGet())
            synchronized(data.policies) {
                policy.addProperty("contNo", contNo)
                policy.addProperty("latestRecordStatus", "K")
                policy.addProperty("lastRecordTime", call.string("recordDateTime"))
            }
            synchronized(state.policies) {
                val listed = state.policy(busiNum!!)!!   // every bank policy, seeded or temporary, is listed when made
                listed.addProperty("contNo", contNo)
                listed.addProperty("recordStatus", "K")
                listed.addProperty("recordDateTime", call.string("recordDateTime"))
                listed.addProperty("deviceId", call.string("deviceId"))
                listed.addProperty("recordMode", call.string("recordMode"))
            }
            JsonObject().apply { addProperty("contNo", contNo) }
        }
    }

    /** A bank policy as an entry of the backend's policy list. */
    private fun listPolicy(agentCode: String, busiNum: String, appnt: JsonObject, productName: String) = JsonObject().apply {
        addProperty("agentCode", agentCode)
        addProperty("busiNum", busiNum)
        addProperty("recordType", "NB")
        addProperty("recordStatus", "W")
        add("appnt", appnt.deepCopy())
        add("insureds", JsonArray())
        add("risk", JsonArray().apply { add(JsonObject().apply { addProperty("riskName", productName) }) })
        addProperty("bank", true)
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    /** A 16×16 one-colour PNG for a bank logo. */
    private fun logo(hex: String): ByteArray {
        val image = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = hex.removePrefix("#").toInt(16)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
