package com.evletix.life.tpsl

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The backend the app reaches as https://records.example/ (the test JVM maps that name to 127.0.0.1 through
 * -Djdk.net.hosts.file): a real HTTPS server on 127.0.0.1:443 (port 443 needs root or CAP_NET_BIND_SERVICE),
 * with a self-signed certificate that keytool makes on first use, serving JSON and an echoing WebSocket at /ws.
 */
class LocalBackend : Closeable {
    val server = MockWebServer()

    fun start(): LocalBackend {
        server.useHttps(sslContext().socketFactory, false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/login" -> MockResponse().setHeader("Content-Type", "application/json").setBody(LOGIN_JSON)
                "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("hello from records.example") }
                    override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("echo: $text") }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun takeRequest(): RecordedRequest? = server.takeRequest(5, TimeUnit.SECONDS)

    override fun close() = server.shutdown()

    companion object {
        const val LOGIN_JSON = """{"code":0,"message":"ok","data":{"name":"Agent Li","token":"tok-123","policies":[
            {"policyNo":"P-0001","holder":"Zhang San"},{"policyNo":"P-0002","holder":"Li Si"},{"policyNo":"P-0003","holder":null}]}}"""
        private const val PASSWORD = "changeit"

        private fun sslContext(): SSLContext {
            val file = File("target/tls/records.p12")
            if (!file.exists()) keytool(file)
            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        private fun keytool(file: File) {
            file.parentFile.mkdirs()
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "records",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=records.example",
                "-ext", "SAN=dns:records.example,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD
            ).inheritIO().start()
            check(process.waitFor() == 0) { "keytool failed" }
        }
    }
}
