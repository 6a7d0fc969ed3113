// Stand-in for Flutter's FlutterActivity (Flutter's Android embedding is served by no registry
// here): it makes its engine on create and hands it to the subclass, and takes it back on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }

    /**
     * Empty here; Flutter's own registers the generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
