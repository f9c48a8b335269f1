/*
 * Two consent flow steps that show their prompt once an activity is available.
 * ConsentDialogFlowStep tries to build the bottom sheet, then always hands over to the simple
 * flow. SimpleConsentFlowStep asks through a platform AlertDialog and ends the step with 1 on
 * accept, or 2 on decline or cancel.
 */
package com.velvovik.internal.consent

import android.app.AlertDialog
import android.content.Context

typealias ProvideConsentFlowTask = DispatchTask

// The HTML consent sheet needs Material's BottomSheetDialog and a consent page; this SDK ships
// neither, so after the probe the simple dialog asks instead.
class ConsentDialogFlowStep(@JvmField val context: Context) : ConsentFlowStep() {
    override fun showConsentDialog() {
        // Without an activity nothing is shown.
        val activity = resolveActivity() ?: return
        try {
            createBottomSheet(activity)
        } catch (e: ReflectiveOperationException) {
        }
        // Runs whether the sheet was built or the reflective call failed.
        fallbackToSimpleFlow()
    }

    override fun onActivityReady() = showConsentDialog()
}

class SimpleConsentFlowStep : ConsentFlowStep() {
    private var dialog: AlertDialog? = null

    override fun showConsentDialog() {
        val activity = resolveActivity() ?: return
        try {
            // Kept so finishStep can close it.
            dialog = AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use your data to show personalised ads. Do you agree?")
                .setCancelable(isCancelable)
                .setPositiveButton("Accept") { _, _ -> finishStep(1) }
                .setNegativeButton("Decline") { _, _ -> finishStep(2) }
                // Closing without a choice gives no consent.
                .setOnCancelListener { isDismissed = true; finishStep(2) }
                .show()
        } catch (e: RuntimeException) {
            // A dialog that cannot be built or shown hands over to the fallback flow.
            fallbackToSimpleFlow()
        }
    }

    override fun onActivityReady() = showConsentDialog()

    override fun finishStep(state: Int) {
        // Closed before the base step ends; with no dialog, nothing is closed.
        dialog?.dismiss()
        dialog = null
        super.finishStep(state)
    }
}
