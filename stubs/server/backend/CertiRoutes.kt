package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The endpoints of the agent's certificates (stored copy and the staff system's copy, delete, multipart update, the
 * files behind their URLs), of the task lookup and add, and the bank H5 input page.
 *
 * Certificates live in each agent of [BackendState] ("certis"; the staff system's copy is "hmCertis"); each file is a
 * path on this server ("path"), turned into a full fileUrl when answering. Seed files come from stubs/server/files/,
 * uploaded ones are kept in memory per backend.
 */
object CertiRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val C = "outer/tpsl/api/usercenter/v1/certi"
    private val CERTI_TYPES = setOf(1, 909)
    private val NAMES = mapOf(1 to "身份证", 909 to "展业证")
    private val SIDES = mapOf(1 to "人像面", 2 to "国徽面")

    private class StoredFile(val bytes: ByteArray, val contentType: String)

    /** The app's base URL: HTTP/2 requests carry no Host header. */
    fun baseUrl(call: RecordsBackend.Call) = "https://" + (call.request.getHeader("Host") ?: "records.example") + "/"

    fun register(backend: RecordsBackend) {
        val state = backend.state
        // Files this backend serves, by path; uploads replace the bytes behind their slot's path.
        val files = ConcurrentHashMap<String, StoredFile>()
        val version = java.util.concurrent.atomic.AtomicInteger()

        fun serve(path: String) = backend.route("GET", path, needsToken = false) {
            val file = files[path] ?: return@route MockResponse().setResponseCode(404)
            MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes))
        }

        val seedDir = RecordsBackend.locate("stubs/server/files")
        seedDir.walkTopDown().filter { it.isFile }.forEach { file ->
            val path = "files/" + file.relativeTo(seedDir).invariantSeparatorsPath
            files[path] = StoredFile(file.readBytes(), contentTypeOf(file.name))
            serve(path)
        }
        // Upload slots: per agent, type and file index; the same path is reused, the URL changes by a version query.
        state.agents.forEach { agent ->
            val code = agent.getAsJsonObject("userInfo").get("agentCode").asString
            for (type in CERTI_TYPES) for (i in 0..1) for (ext in listOf("jpg", "pdf")) serve(slot(code, type, i, ext))
        }

        fun agentOf(call: RecordsBackend.Call, agentCode: String?): JsonObject {
            if (agentCode != call.agentCode()) throw ApiError(403, "无权操作该代理人的资质信息")
            return call.agent!!
        }

        /** The answer of both reads: the certificates in [types] (all when null) with full file URLs and expiry. */
        fun certiResponse(call: RecordsBackend.Call, agent: JsonObject, list: String, types: Set<Int>?) = JsonObject().apply {
            val info = agent.getAsJsonObject("userInfo")
            addProperty("agentCode", info.get("agentCode").asString)
            addProperty("agentName", info.get("name").asString)
            add("certiInfos", JsonArray().also { out ->
                synchronized(agent) { agent.getAsJsonArray(list)?.map { it.asJsonObject } ?: emptyList() }
                    .filter { types == null || it.get("certiType").asInt in types }
                    .forEach { certi ->
                        out.add(certi.deepCopy().apply {
                            addProperty("expired", expired(this))
                            add("fileInfos", JsonArray().also { infos ->
                                getAsJsonArray("fileInfos").forEach { f ->
                                    val file = f.asJsonObject.deepCopy()
                                    val path = file.remove("path").asString
                                    val v = file.remove("v")?.asString
                                    file.addProperty("fileUrl", baseUrl(call) + path + (v?.let { "?v=$it" } ?: ""))
                                    infos.add(file)
                                }
                            })
                        })
                    }
            })
        }

        fun types(call: RecordsBackend.Call): Set<Int>? =
            call.query("certiTypes")?.takeIf { it.isNotEmpty() }?.split(",", "|")?.mapNotNull { it.trim().toIntOrNull() }?.toSet()

        backend.route("GET", C) { call ->
            certiResponse(call, agentOf(call, call.query("agentCode")), "certis", types(call))
        }
        backend.route("GET", "$C/hm") { call ->
            certiResponse(call, agentOf(call, call.query("agentCode")), "hmCertis", types(call))
        }
        backend.route("DELETE", C) { call ->
            val agent = agentOf(call, call.query("agentCode"))
            val type = call.query("certiType")?.toIntOrNull()
            synchronized(agent) {
                val certi = agent.getAsJsonArray("certis")?.map { it.asJsonObject }?.firstOrNull { it.get("certiType").asInt == type }
                    ?: throw ApiError(1, "未查询到该资质信息")
                // Clears the pictures (清空); the certificate itself and whether it is enabled stay.
                certi.add("fileInfos", JsonArray())
            }
            true
        }
        backend.route("POST", C) { call ->
            val parts = multipart(call)
            val field = { name: String -> parts.firstOrNull { it.name == name && it.fileName == null }?.text() }
            val agent = agentOf(call, field("agentCode"))
            val type = field("certiType")?.toIntOrNull()?.takeIf { it in CERTI_TYPES } ?: throw ApiError(1, "资质类型错误")
            val longEffective = field("longEffective") == "true"
            val endDate = field("effectiveEndDate").orEmpty()
            if (!longEffective) {
                runCatching { LocalDate.parse(endDate) }.getOrNull() ?: throw ApiError(1, "证件有效期格式错误")
            }
            val photos = parts.filter { it.name == "photos" && it.fileName != null }
            val needed = if (type == 1) 2 else 1
            if (photos.size != needed) throw ApiError(1, "请上传${NAMES[type]}照片")
            val code = agent.getAsJsonObject("userInfo").get("agentCode").asString
            val v = version.incrementAndGet().toString()
            val infos = JsonArray()
            photos.forEachIndexed { i, part ->
                val ext = if (part.contentType == "application/pdf") "pdf" else "jpg"
                if (ext == "pdf" && type == 1) throw ApiError(1, "身份证只能上传照片")
                val path = slot(code, type, i, ext)
                files[path] = StoredFile(part.body, if (ext == "pdf") "application/pdf" else "image/jpeg")
                infos.add(JsonObject().apply {
                    addProperty("path", path)
                    addProperty("v", v)
                    addProperty("sideType", i + 1)
                    addProperty("sideTypeDescr", if (type == 1) SIDES[i + 1] else "正面")
                    addProperty("fileType", ext)
                })
            }
            synchronized(agent) {
                val certis = agent.getAsJsonArray("certis") ?: JsonArray().also { agent.add("certis", it) }
                val certi = certis.map { it.asJsonObject }.firstOrNull { it.get("certiType").asInt == type }
                    ?: JsonObject().also {
                        certis.add(it)
                        it.addProperty("certiType", type)
                        it.addProperty("certiName", NAMES[type])
                        it.addProperty("enable", true)
                        val fromHm = agent.getAsJsonArray("hmCertis")?.map { h -> h.asJsonObject }
                            ?.firstOrNull { h -> h.get("certiType").asInt == type }?.get("certiCode")?.asString
                        it.addProperty("certiCode", if (type == 1) agent.getAsJsonObject("userInfo").get("certiCode").asString else fromHm ?: "")
                    }
                certi.addProperty("effectiveEndDate", if (longEffective) "" else endDate)
                certi.addProperty("longEffective", longEffective)
                certi.add("fileInfos", infos)
            }
            true
        }

        // Task lookup: a policy of the agent that is not yet a recording task. The app sends, for 新契约 (NB), the
        // 投保单号 in proposalNo; for 保全 (POS-PS), the 保单号 typed first in newUnderwritingNo and the 保全申请号 in
        // policyNo (TaskQueryActivity).
        fun findForQuery(call: RecordsBackend.Call): JsonObject? = synchronized(state.policies) {
            state.policies.firstOrNull { p ->
                p.get("agentCode")?.asString == call.agentCode() && when (call.string("policySystem")) {
                    "NB" -> p.get("recordType")?.asString == "NB" && p.get("prtNo")?.asString == call.string("proposalNo")
                    "POS-PS" -> p.get("recordType")?.asString == "POS-PS" &&
                        p.get("policyNo")?.asString == call.string("newUnderwritingNo") && p.get("posNo")?.asString == call.string("policyNo")
                    else -> false
                }
            }
        }
        backend.route("POST", P + "AppPolicyController/policyinfo") { call ->
            val policy = findForQuery(call)?.deepCopy() ?: throw ApiError(1, "未查询到单据信息")
            JsonObject().apply {
                addProperty("applyDate", policy.get("applyDate")?.asString)
                addProperty("apptName", policy.getAsJsonObject("appnt")?.get("name")?.asString)
                addProperty("policyNo", policy.get("policyNo")?.asString)
                addProperty("posDate", policy.get("posDateTime")?.asString?.take(10))
                addProperty("posNo", policy.get("posNo")?.asString)
                addProperty("prtNo", policy.get("prtNo")?.asString)
                addProperty("recordType", policy.get("recordType")?.asString)
            }
        }
        backend.route("POST", P + "AppPolicyController/policyprocess") { call ->
            val type = call.string("recordType")
            synchronized(state.policies) {
                val policy = state.policies.firstOrNull { p ->
                    p.get("agentCode")?.asString == call.agentCode() && p.get("recordType")?.asString == type && when (type) {
                        "POS-PS" -> p.get("policyNo")?.asString == call.string("policyNo") && p.get("posNo")?.asString == call.string("posNo")
                        else -> p.get("prtNo")?.asString == call.string("prtNo")
                    }
                } ?: throw ApiError(1, "未查询到单据信息")
                if (!policy.get("recordStatus")?.asString.isNullOrEmpty()) throw ApiError(1, "该单据已在任务列表中")
                policy.addProperty("recordStatus", "W")
                policy.addProperty("scanDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            }
            true
        }

        val page = RecordsBackend.locate("stubs/server/h5/index.html")
        backend.route("GET", "tpsl/h5/mp/index.html", needsToken = false) {
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page.readText())
        }
    }

    private fun slot(agentCode: String, type: Int, index: Int, ext: String) = "files/certi/$agentCode/$type/$index.$ext"

    /** Not expired when long-term; else expired once the end date has passed (no date counts as expired). */
    private fun expired(certi: JsonObject): Boolean {
        if (certi.get("longEffective")?.asBoolean == true) return false
        val end = certi.get("effectiveEndDate")?.takeUnless { it.isJsonNull }?.asString
        return runCatching { LocalDate.parse(end).isBefore(LocalDate.now()) }.getOrDefault(true)
    }

    private fun contentTypeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        else -> "image/jpeg"
    }

    /** The parts of a multipart/form-data body. */
    fun multipart(call: RecordsBackend.Call): List<RecordsBackend.Part> = call.multipart() ?: throw ApiError(400, "需要multipart请求")
}
