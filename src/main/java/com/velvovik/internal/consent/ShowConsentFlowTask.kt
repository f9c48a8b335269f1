/*
 * Starts the consent flow from an activity, first initializing services from it if init bit 1 is
 * clear, then asking the manager to show the flow.
 */
package com.velvovik.internal.consent

import android.app.Activity
import ads.ConsentFlowState
import com.velvovik.internal.services.Services

class ShowConsentFlowTask(
    val activity: Activity,
    val flow: ConsentFlowState,
    val dismissible: Boolean,
    val forceShow: Boolean
) : Runnable {
    override fun run() {

        if ((Services.initFlags and 1) != 1) {
            Services.initialize(Services.wrapContext(activity))
        }

        Services.consentManager.show(
            flow,
            dismissible,
            forceShow)
    }

}
