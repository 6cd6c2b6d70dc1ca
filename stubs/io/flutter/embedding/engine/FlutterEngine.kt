// Stand-in for the Flutter engine: it only holds the DartExecutor that channels talk through.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's FlutterEngine, it needs no Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
