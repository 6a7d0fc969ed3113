/*
 * Drives the app from a script under Robolectric, printing each script line, each answer and each
 * event sent to the Dart side. The main looper stays paused, so a wait line advances its clock to
 * let delayed work come due, and every other line becomes one channel call followed by an idle
 * that finishes the work it posted.
 */
package me.altatix.mobile.client

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side: starts the app, then sends the calls of a file (-Dcalls=FILE, by default
 * example/calls.txt) on its channel. A line is `METHOD key=value ...` or `wait SECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
class CookieChannelExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartListener = { _, call -> println("  event ${call.method} ${call.arguments}") }
        val looper = shadowOf(Looper.getMainLooper())
        for (line in File(System.getProperty("calls") ?: "example/calls.txt").readLines()) {
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty() || words[0].startsWith("#")) continue
            println("> ${line.trim()}")
            if (words[0] == "wait") {
                looper.idleFor(Duration.ofSeconds(words[1].toLong()))
                continue
            }
            val arguments = words.drop(1).associate { word ->
                val (key, value) = word.split("=", limit = 2)
                key to (value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value)
            }
            // A line with only a method sends null arguments, not an empty map.
            messenger.callFromDart(
                "me.altatix.mobile.client/cookies",
                MethodCall(words[0], arguments.ifEmpty { null }),
                PrintingResult
            )
            looper.idle()
        }
        activity.destroy()
    }

    private object PrintingResult : MethodChannel.Result {
        override fun success(result: Any?) = println("  answer $result")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("  error $errorCode: $errorMessage")

        override fun notImplemented() = println("  not implemented")
    }
}
