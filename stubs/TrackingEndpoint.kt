/*
 * Stand-in for the portal's tracking endpoint (POST /api/track-event), whose server can't be had
 * here. It records each device's posted notification settings by device_id and answers
 * action_status true when it recorded them, false when the device_id is empty.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

class TrackingEndpoint : Dispatcher() {
    /** The last settings each device posted, by device_id. */
    val settings = ConcurrentHashMap<String, JsonObject>()

    /** Starts the endpoint on 127.0.0.1. */
    fun start(): MockWebServer = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/api/track-event") return MockResponse().setResponseCode(404)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val deviceId = body.get("device_id")?.asString.orEmpty()
        val recorded = deviceId.isNotEmpty()
        if (recorded) settings[deviceId] = body
        val status = JsonObject().apply { addProperty("action_status", recorded) }
        val answer = JsonObject().apply { add("data", JsonObject().apply { add(deviceId, status) }) }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }
}
