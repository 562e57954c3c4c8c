package com.evletix.life.tpsl

import backend.RecordsBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as a user would, with the replacement backend up; not part of `mvn test` (the name matches no
 * Surefire pattern):  mvn -B test -Dtest=AppLauncher -Dapp.uri='tpsl://login?authCode=demo-123&outerDataSource=ExampleBroker'
 * The host's part: the user grants the permissions the app asks for, Android starts the LAUNCHER activity from the
 * VIEW intent and then every activity the app starts; each screen is printed. Options: -Dapp.maxScreens=10
 * -Dapp.quietMs=5000, -Dbackend.seed=<file>.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        RecordsBackend().start().use {
            val app = RuntimeEnvironment.getApplication()
            val requested = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*requested.requestedPermissions)
            val uri = System.getProperty("app.uri", "tpsl://login?authCode=demo-123&outerDataSource=ExampleBroker")
            println("== start LAUNCHER with $uri")
            Screens.follow(Screens.launch(uri), Integer.getInteger("app.maxScreens", 10), java.lang.Long.getLong("app.quietMs", 5000)) {
                println("== screen ${it.javaClass.name}")
                Screens.dump(it.window.decorView)
            }
        }
    }
}
