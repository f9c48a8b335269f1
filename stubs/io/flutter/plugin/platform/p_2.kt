// Stand-in for the Flutter engine's PlatformViewsController.
package io.flutter.plugin.platform

import android.os.Build
import platformviews.ViewCreationRequest

class p_2 {
    @JvmField var q_3 = false
    @JvmField val views = HashMap<Int, ViewCreationRequest>()

    fun b(request: ViewCreationRequest, wrapContext: Boolean): Any? {
        views[request.id] = request
        return request
    }

    companion object {
        @JvmStatic fun d(minSdk: Int) = check(Build.VERSION.SDK_INT >= minSdk) {
            "Trying to use platform views with API ${Build.VERSION.SDK_INT}, required API level is: $minSdk"
        }

        @JvmStatic fun a(controller: p_2, request: ViewCreationRequest) {
            check(request.direction == 0 || request.direction == 1) {
                "Trying to create a view with unknown direction value: ${request.direction} (view id: ${request.id})"
            }
            check(request.id !in controller.views) { "Trying to create an already created platform view, view id: ${request.id}" }
        }
    }
}
