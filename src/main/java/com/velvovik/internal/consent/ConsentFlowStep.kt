/*
 * Base for a consent flow step that runs as a Runnable and acts only while it is the consent
 * manager's current step. run calls showConsentDialog until isReady is set, and onActivityReady
 * after that. Subclasses get a usable activity from resolveActivity and end through finishStep,
 * which either drops the activity, reposts the step for a retry, or completes the manager and
 * clears the listener. fallbackToSimpleFlow swaps in a SimpleConsentFlowStep that carries over
 * this step's state.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log

import com.velvovik.internal.content.FullscreenAdState
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.TaskScheduler
import flutterbridge.ConsentFlowListener

abstract class ConsentFlowStep : Runnable {

    var isReady = false
    var isCancelable = false
    var keepActivity = true
    var isDismissed = false
    var retryCount = 0
    var source: String? = null
    var activity: Activity? = null
    var flowListener: ConsentFlowListener? = null

    abstract fun showConsentDialog()

    abstract fun onActivityReady()

    /**
     * Prefers the stored activity, then the context service's. Each rejection calls
     * finishStep(12). With keepActivity true this only clears the activity and leaves the step
     * current. Otherwise it completes the manager with 12.
     */
    fun resolveActivity(): Activity? {
        val activity = this.activity ?: Services.contextService.activityOrNull
        if (activity == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is null")
            finishStep(12)
            return null
        }

        if (activity.window == null) {
            Log.println(Log.ERROR, "CAS.AI",
                "Consent Flow: Activity with null windows is passed in.")
            finishStep(12)
            return null
        }
        if (activity.isDestroyed) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is destroyed")
            finishStep(12)
            return null
        }

        // Also rejects the Google Mobile Ads activity by class name, even when no fullscreen ad
        // state is recorded.
        if (FullscreenAdState.current != null || activity.javaClass.name == "com.google.android.gms.ads.AdActivity") {
            Log.println(Log.WARN, "CAS.AI", "Consent Flow: Fullscreen Ad is visible")
            finishStep(12)
            return null
        }
        // Cached so later calls reuse the same activity.
        this.activity = activity
        return activity
    }

    open fun finishStep(state: Int) {
        val manager = Services.consentManager
        // Calls from a step that has already been replaced are ignored.
        if (manager.currentStep == this) {
            if (state == 12 && keepActivity) {
                this.activity = null
            } else {
                // State 11 is retried after a delay while attempts remain
                if (state == 11 && retryCount > 0) {
                    retryCount -= 1
                    // Reposts this step after one second. For example, retryCount 2 allows two
                    // reruns, and the third state 11 completes the manager.
                    TaskScheduler.mainHandler.post(1000, this)
                } else {
                    manager.complete(state, flowListener)
                    this.activity = null
                    flowListener = null
                }
            }
        }
    }

    fun fallbackToSimpleFlow() {
        val manager = Services.consentManager
        if (manager.currentStep == this) {
            // A simple step has nowhere further to fall back, so it completes with state 10.
            if (this is SimpleConsentFlowStep) {
                manager.complete(10, flowListener)
            } else {
                manager.platformType = 1
                if (Services.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
                }
                val platform = SimpleConsentFlowStep()
                platform.flowListener = flowListener
                platform.activity = activity
                platform.source = source
                platform.keepActivity = keepActivity
                platform.isCancelable = isCancelable
                platform.isDismissed = isDismissed
                platform.retryCount = retryCount
                // Must be set before run, because run returns at once unless the step is current.
                manager.currentStep = platform
                platform.run()
            }
        }
    }

    override fun run() {
        if (Services.consentManager.currentStep != this) return

        if (isReady) {
            onActivityReady()
        } else {
            showConsentDialog()
        }
    }

}
