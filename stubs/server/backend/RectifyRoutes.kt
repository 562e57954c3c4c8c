package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The rectification screen's endpoint: the quality-check result of a recorded case (its status, the failed check
 * points, the recording's video and thumbnail), and the recording's files themselves.
 */
object RectifyRoutes {
    private const val P = "outer/easyrecord/api/interface/"
    private const val MEDIA = "outer/easyrecord/media/"

    /** pointCheck of a point that passed; any other value failed. */
    const val PASSED = "1"

    fun register(backend: RecordsBackend) {
        val state = backend.state
        backend.route("POST", P + "AppRecordController/getCheckResult") { call ->
            val contNo = call.string("contNo") ?: throw ApiError(1, "保单号为空")
            val policy = synchronized(state.policies) {
                state.policies.firstOrNull { it.get("contNo")?.asString == contNo && it.get("agentCode").asString == call.agentCode() }
            } ?: throw ApiError(1, "未查询到保单")
            if (policy.get("recordDateTime") == null) throw ApiError(1, "该保单尚未录制")
            val qc = state.qcResults.getAsJsonObject(contNo) ?: throw ApiError(1, "暂无质检结果")
            val base = call.request.requestUrl!!.newBuilder("/$MEDIA$contNo/")!!.build().toString()
            JsonObject().apply {
                addProperty("contNo", contNo)
                addProperty("stateFlag", policy.get("recordStatus").asString)
                addProperty("stateDesc", qc.get("stateDesc").asString)
                addProperty("videoUrl", base + qc.get("video").asString)
                addProperty("thumbnailUrl", base + qc.get("thumbnail").asString)
                // The case lists the points that did not pass.
                add("qcPoint", JsonArray().also { out ->
                    qc.getAsJsonArray("points").map { it.asJsonObject }.filter { it.get("pointCheck").asString != PASSED }
                        .forEach { out.add(it.deepCopy()) }
                })
            }
        }
        // The recordings' files, fetched by the player and by Glide (no token).
        state.qcResults.entrySet().filter { it.value.isJsonObject }.forEach { (contNo, value) ->
            val qc = value.asJsonObject
            for ((field, type) in listOf("video" to "video/mp4", "thumbnail" to "image/png")) {
                val name = qc.get(field).asString
                backend.route("GET", "$MEDIA$contNo/$name", needsToken = false) {
                    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(RecordsBackend.locate("stubs/server/media/$name").readBytes()))
                }
            }
        }
    }
}
