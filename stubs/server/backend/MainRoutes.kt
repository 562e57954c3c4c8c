package backend

import backend.RecordsBackend.ApiError
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import java.util.WeakHashMap

/**
 * The collector of the event tracking (beidou) the main screen's login and logout report to: the path of the
 * seed's BEIDOU_PARAM.serverUrl takes the tracker's JSON arrays of events (each naming its app in app._app_id, which
 * must be the configured appId) and keeps them per backend ([events]).
 */
object MainRoutes {
    private val received = Collections.synchronizedMap(WeakHashMap<RecordsBackend, MutableList<JsonObject>>())

    /** The events [backend] has received, in arrival order. */
    fun events(backend: RecordsBackend): List<JsonObject> = received[backend]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    fun register(backend: RecordsBackend) {
        val beidou = backend.state.appConfigs.getAsJsonObject("BEIDOU_PARAM") ?: return
        val path = beidou.get("serverUrl")?.asString?.substringAfter("://", "")?.substringAfter("/", "") ?: ""
        if (path.isEmpty()) return
        val store = Collections.synchronizedList(mutableListOf<JsonObject>())
        received[backend] = store
        backend.route("POST", path, needsToken = false) { call ->
            val batch = JsonParser.parseString(call.request.body.clone().readUtf8()).takeIf { it.isJsonArray }?.asJsonArray
                ?: throw ApiError(400, "事件格式错误")
            val events = batch.map { it.asJsonObject }
            if (events.any { it.getAsJsonObject("app")?.get("_app_id")?.asString != beidou.get("appId").asString }) throw ApiError(403, "appId 不符")
            store.addAll(events)
            JsonObject().apply { addProperty("received", events.size) }
        }
    }
}
