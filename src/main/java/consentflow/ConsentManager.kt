/*
 * Starts and finishes the consent flow. show either builds a step, marks it current and runs it,
 * or reports the stored status instead. complete clears the step and hands the result to
 * ConsentUpdateTask. While currentStep is set, a resumed activity can rerun it.
 */
package consentflow

import ads.ConsentFlowState
import com.velvovik.internal.consent.ConsentFlowStep
import com.velvovik.internal.consent.ConsentUpdateTask
import com.velvovik.internal.consent.SimpleConsentFlowStep
import com.velvovik.internal.consent.createFlow
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.TaskScheduler
import flutterbridge.ConsentFlowListener

class ConsentManager {
    var currentStep: ConsentFlowStep? = null
    // 0 dialog/web platform, 1 simple dialog.
    var platformType = 0
    var status = 0
    var inProgress = false
    var isShowing = false
    // 0 never shows a flow, only reports 5 or 4.
    var displayMode = 1
    var pendingFlow: Any? = null

    fun show(flow: ConsentFlowState, dismissible: Boolean, forceShow: Boolean) {
        // Without forceShow, an open flow or a stored answer (3 obtained, 4 not required) is reported as is.
        if (!forceShow && (currentStep != null || status == 3 || status == 4)) {
            notifyStatus(status, flow.dismissListener)
            return
        }
        // platformType 1 uses the simple step; any other value builds the flow from the installed
        // context, which must exist.
        val step = if (platformType == 1) SimpleConsentFlowStep() else createFlow(Services.contextService.context)
        step.flowListener = flow.dismissListener
        step.isCancelable = dismissible
        inProgress = true
        isShowing = true
        currentStep = step
        step.run()
    }

    fun complete(state: Int, listener: ConsentFlowListener?) {
        currentStep = null
        isShowing = false
        // Runs on the caller's thread, unlike notifyStatus, which posts to the main handler.
        ConsentUpdateTask(state, this, listener).run()
    }

    fun notifyStatus(status: Int, listener: ConsentFlowListener?) {
        TaskScheduler.mainHandler.post(0, ConsentUpdateTask(listener, status, this))
    }
}
