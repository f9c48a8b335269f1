/*
 * Builds the consent bottom sheet entirely through reflection, and hands out the dialog-based
 * consent flow step. Material's BottomSheetDialog is found by name at run time, so a missing class
 * or method surfaces as one of the declared exceptions. The sheet cannot be cancelled or dragged
 * and opens fully expanded.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R
import java.lang.reflect.InvocationTargetException

@Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
fun createBottomSheet(activity: Activity): Dialog {
    val sheetClass = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
    val dialog = sheetClass.getConstructor(Context::class.java).newInstance(activity) as Dialog

    // With cancelable false, back presses and outside taps do not close the sheet, so it must be
    // dismissed by code.
    sheetClass.getMethod("setCancelable", Boolean::class.java).invoke(dialog, false)
    sheetClass.getMethod("setDismissWithAnimation", Boolean::class.java).invoke(dialog, true)
    sheetClass.getMethod("setContentView", Int::class.java).invoke(dialog, R.layout.cas_web_consent_html_sheet)

    // The behavior's class is taken from the returned instance, so no second class name has to be
    // looked up.
    val behavior: Any = sheetClass.getMethod("getBehavior").invoke(dialog)
    val behaviorClass = behavior.javaClass
    behaviorClass.getMethod("setDraggable", Boolean::class.java).invoke(behavior, false)
    // Matches BottomSheetBehavior.STATE_EXPANDED, so the sheet opens at full height.
    val STATE_EXPANDED = 3
    behaviorClass.getMethod("setState", Int::class.java).invoke(behavior, STATE_EXPANDED)
    return dialog
}

fun createFlow(context: Context): ConsentFlowStep {
    return ConsentDialogFlowStep(context)
}
