// Stand-in for Flutter's engine (Flutter's Android embedding is served by no registry here): it
// runs no Dart, and only holds the messenger that the channels use.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context, unlike Flutter's.
 */
class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
