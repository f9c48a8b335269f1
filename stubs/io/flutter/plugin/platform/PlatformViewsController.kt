// Stand-in for the Flutter engine's PlatformViewsController.
package io.flutter.plugin.platform

import android.os.Build
import platformviews.ViewCreationRequest

class PlatformViewsController {
    @JvmField var synchronizeToNativeViewHierarchy = false
    @JvmField val views = HashMap<Int, ViewCreationRequest>()

    /**
     * Only records and returns the request, while Flutter's controller builds the view from a
     * registered factory.
     */
    fun createPlatformView(request: ViewCreationRequest, wrapContext: Boolean): Any? {
        views[request.id] = request
        return request
    }

    companion object {
        @JvmStatic fun ensureValidAndroidVersion(minSdk: Int) = check(Build.VERSION.SDK_INT >= minSdk) {
            "Trying to use platform views with API ${Build.VERSION.SDK_INT}, required API level is: $minSdk"
        }

        @JvmStatic fun ensureValidRequest(controller: PlatformViewsController, request: ViewCreationRequest) {
            check(request.direction == 0 || request.direction == 1) {
                "Trying to create a view with unknown direction value: ${request.direction} (view id: ${request.id})"
            }
            check(request.id !in controller.views) { "Trying to create an already created platform view, view id: ${request.id}" }
        }
    }
}
