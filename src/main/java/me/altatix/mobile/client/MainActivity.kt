/*
 * Connects the cookie channel to a CookieManagerHandler when the engine is configured, registering
 * it for incoming calls, and disposes that handler on engine cleanup before the superclass cleans
 * up.
 */
package me.altatix.mobile.client

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val CHANNEL = "me.altatix.mobile.client/cookies"
    }

    /**
     * Null until configureFlutterEngine runs, which the safe call in cleanup allows for.
     */
    private var cookieManagerHandler: CookieManagerHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        cookieManagerHandler = CookieManagerHandler(channel).also { channel.setMethodCallHandler(it) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        cookieManagerHandler?.dispose()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
