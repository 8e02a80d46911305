// Stand-in for Flutter's engine: not Flutter's code, only what MainActivity uses, plus the doors
// that the Dart side would use (BinaryMessenger.send and listen, PlatformViewsController.createView).
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Unlike Flutter's engine, this one runs no Dart code.
 */
class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(activity)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
