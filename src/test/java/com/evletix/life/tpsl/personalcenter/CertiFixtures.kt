package com.evletix.life.tpsl.personalcenter

import android.app.Activity
import android.view.View
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.google.gson.JsonObject
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the certificate, task and web tests share. */
object CertiFixtures {
    /**
     * The host's part: a device trusts the records server's certificate, so plain HttpURLConnection clients (Glide)
     * reach it; here the test JVM trusts the backend's self-made one.
     */
    fun trustBackend() {
        val store = KeyStore.getInstance("PKCS12").apply { File("target/tls/backend.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    fun certi(backend: RecordsBackend, type: Int): JsonObject =
        backend.state.agentByCode("A0001")!!.getAsJsonArray("certis").map { it.asJsonObject }.first { it.get("certiType").asInt == type }

    /** Paths the server was asked for, in order (drains the server's request queue). */
    fun requestedPaths(backend: RecordsBackend): List<String> =
        generateSequence { backend.server.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS) }.map { it.path!! }.toList()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Clicks the view [id] of the dialog shown last. */
    fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        AppRule.waitFor(200) { false }
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
    }

    fun Activity.visibility(id: Int): Int = findViewById<View>(id).visibility
}
