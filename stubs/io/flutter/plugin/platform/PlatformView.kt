// Stand-in for Flutter's engine: not Flutter's code. A view that the Dart side creates is added
// to the activity's content, where Flutter would show it.
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) {
        // A second factory for a type replaces the first here; Flutter's registry keeps the first
        // and returns false.
        factories[viewTypeId] = factory
    }
}

class PlatformViewsController(private val activity: Activity) {
    val registry = PlatformViewRegistry()

    /** The Dart side's door: creates a view of a registered type and shows it. */
    fun createView(viewType: String, viewId: Int, args: Any? = null): PlatformView {
        val platformView = registry.factories.getValue(viewType).create(activity, viewId, args)
        activity.addContentView(platformView.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return platformView
    }
}
