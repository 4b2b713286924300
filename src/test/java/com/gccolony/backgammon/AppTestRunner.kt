/*
 * Configures each Robolectric test through three hooks. The class-loader config keeps two package
 * prefixes out of the sandbox. The constructor gives the server.address property a default before
 * any test runs. The lifecycle then calls Live.rebindSingletons before every test method.
 */
package com.gccolony.backgammon

import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * The runner of every Robolectric test: Apache HttpClient comes from its own jar, not from android-all's
 * old copy, the stand-in server runs on the real clock, and the program's singletons are bound to each test's application.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Classes under these prefixes are loaded from the test classpath rather than instrumented
     * inside the sandbox.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("standin.").build()

    init {
        // putIfAbsent keeps an address already set, for example by a running StandIn. Otherwise
        // the program's setting starts at NOWHERE.
        System.getProperties().putIfAbsent("server.address", NOWHERE)
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = Lifecycle::class.java

    companion object {
        /** Where the program's server setting points while no stand-in runs: a closed port of this machine. */
        const val NOWHERE = "127.0.0.1:9"
    }

    class Lifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: java.lang.reflect.Method) {
            super.beforeTest(method)
            // Runs after the default setup has made this test's application, whose TCP client
            // rebindSingletons reads.
            Live.rebindSingletons()
        }
    }
}
