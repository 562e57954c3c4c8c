package com.evletix.life.tpsl

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as a user would, with the local backend up; not part of `mvn test` (the name matches no Surefire pattern):
 *   mvn -q test -Dtest=AppLauncher -Dapp.uri='tpsl://login?authCode=abc'
 * Prints every screen the app opens. Options: -Dapp.maxScreens=10 -Dapp.quietMs=5000
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        LocalBackend().start().use {
            val uri = System.getProperty("app.uri", "tpsl://login?authCode=demo-123")
            println("== start LAUNCHER with $uri")
            Screens.follow(Screens.launch(uri), Integer.getInteger("app.maxScreens", 10), java.lang.Long.getLong("app.quietMs", 5000)) {
                println("== screen ${it.javaClass.name}")
                Screens.dump(it.window.decorView)
            }
        }
    }
}
