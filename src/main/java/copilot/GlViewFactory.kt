/*
 * Every create builds a new CopilotView, registers it with the lifecycle, passes it to storeView
 * and wraps that same instance in a PlatformView, whose dispose only unregisters it.
 */
package copilot

import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the CopilotView for each "gl_view" that Flutter creates and hands it to storeView. The
 * view follows lifecycle until Flutter disposes of it.
 */
class GlViewFactory(
    private val lifecycle: Lifecycle,
    private val storeView: (CopilotView) -> Unit,
) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val view = CopilotView(context)
        // addObserver replays the events the lifecycle has already passed, so a view made while
        // resumed gets onResume at once.
        lifecycle.addObserver(view)
        storeView(view)
        return object : PlatformView {
            override fun getView() = view

            override fun dispose() = lifecycle.removeObserver(view)
        }
    }
}
