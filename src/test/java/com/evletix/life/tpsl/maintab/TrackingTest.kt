/*
 * Checks, against a local records backend, what reaches its event collector after login and after
 * the main screen is torn down, and what login hands the SDK as its WeChat API. The tracking tests
 * build a seed whose SDK config points the collector at the backend. They replace the JVM's
 * default HTTPS socket factory with one that trusts only the backend's certificate, log in, drive
 * the main activity through its lifecycle and poll the backend's recorded events. Each test stores
 * its backend in the shared property, so tearDown can close it and restore the factory saved at
 * construction.
 */
package com.evletix.life.tpsl.maintab

import backend.MainRoutes
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.utils.AppWeChatHelper
import com.evletix.life.tpsl_sdk.rtc.share.WeChatManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Event tracking of login and logout when the SDK config turns it on; the WeChat API. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * Nullable so tearDown still runs when a test fails before starting a backend. Each test
     * assigns it inside also, where the local of the same name is not yet in scope, so the
     * assignment reaches this property.
     */
    private var backend: RecordsBackend? = null
    /**
     * Captured when the test instance is created, before trustBackend replaces the process-wide
     * default. tearDown puts it back so later tests do not keep a factory that trusts only the
     * backend's keystore.
     */
    private val systemSsl: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun setUp() = AppRule.freshSingletons()

    @After
    fun tearDown() {
        backend?.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSsl)
    }

    /** The default seed with a collector on the backend itself, tracking turned [on] or off. */
    private fun trackingSeed(on: Boolean = true): File {
        val seed = JsonParser.parseString(RecordsBackend.defaultSeed().readText()).asJsonObject
        seed.getAsJsonObject("appConfigs").add("BEIDOU_PARAM", JsonParser.parseString(
            """{"eventTrackingOn": $on, "appId": "tpsl-beidou", "serverUrl": "https://records.example/beidou/v1/collect", "pushDataIntervalTime": 60000}"""))
        // The backend is constructed from a seed file, so the edited seed is written to a temp
        // file. deleteOnExit removes it when the JVM ends, not after each test.
        return File.createTempFile("seed-tracking", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
    }

    /** The device trusts the backend's certificate, as it would a real collector's. */
    private fun trustBackend() {
        val store = KeyStore.getInstance("PKCS12").apply { File("target/tls/backend.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    @Test
    fun loginAndLogoutReachTheCollectorWhenTrackingIsOn() {
        val backend = RecordsBackend(trackingSeed()).start().also { backend = it }
        trustBackend()
        AppRule.loginAs("demo-123")
        val main = Robolectric.buildActivity(com.evletix.life.tpsl_sdk.main.ui.MainTabActivity::class.java).setup()
        assertTrue(AppRule.waitFor(15000) { MainRoutes.events(backend).isNotEmpty() })
        // single() also fails if more than one event has arrived by now, so login must produce
        // exactly the sign-in event.
        val signIn = MainRoutes.events(backend).single()
        assertEquals("_sign_in", signIn.get("_event").asString)
        assertEquals("A0001", signIn.get("_user_id").asString)
        val props = signIn.getAsJsonObject("properties")
        // Expected values are matched to the property keys by position: channel must be AGENCY,
        // org_code ORG01, and so on up to the SDK version.
        assertEquals(listOf("AGENCY", "ORG01", "1", "A0001", "王小明", "NORMAL", "SLApp", "4.2.0"),
            listOf("channel", "org_code", "agent_type", "agent_code", "agent_name", "login_mode", "tpsl_source", "tpsl_sdk_version").map { props.get(it).asString })

        main.pause().stop().destroy()   // leaving the main screen signs out
        assertTrue(AppRule.waitFor(15000) { MainRoutes.events(backend).size == 2 })
        val signOut = MainRoutes.events(backend)[1]
        assertEquals("_sign_out", signOut.get("_event").asString)
        assertEquals("A0001", signOut.getAsJsonObject("properties").get("agent_code").asString)
    }

    @Test
    fun trackingOffSendsNothing() {
        val backend = RecordsBackend(trackingSeed(on = false)).start().also { backend = it }
        trustBackend()
        AppRule.loginAs("demo-123")
        Robolectric.buildActivity(com.evletix.life.tpsl_sdk.main.ui.MainTabActivity::class.java).setup().pause().stop().destroy()
        // The condition never holds, so this only lets up to 2000 ms pass for anything the app
        // might still send before checking that nothing arrived.
        AppRule.waitFor(2000) { false }
        assertEquals(emptyList<JsonObject>(), MainRoutes.events(backend))
    }

    @Test
    fun loginHandsTheRegisteredWeChatApiToTheSdk() {
        val backend = RecordsBackend().start().also { backend = it }
        // Clears the private iwxapi field of the WeChatManager singleton by reflection, so the API
        // read below can only have been set by this login.
        WeChatManager::class.java.getDeclaredField("iwxapi").apply { isAccessible = true }.set(WeChatManager.instance, null)
        AppRule.loginAs("demo-123")
        val api = WeChatManager.instance.getIWXAPI()!!
        assertSame(AppWeChatHelper.instance.getWeChat(), api)
        assertTrue(api.javaClass.name.startsWith("com.tencent.mm.opensdk."))
        // registerApp announces the app to the WeChat app
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER" })
    }
}
