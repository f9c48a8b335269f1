/*
 * Carries a consent choice to one of two jobs, chosen by constructor argument order. Mode 0
 * forwards the choice to the flow listener's method handler as an onDismiss call. Mode 1 turns
 * choices 1 to 4 into personalized and CCPA states in the consent data, and mirrors them into a
 * private preferences file. It then sets the manager's status, clears inProgress and notifies the
 * listener. If services are not yet initialized, it also starts their init task.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log

import com.velvovik.internal.services.Services
import com.velvovik.plugin.flutter.bridge.ConsentFlowMethodHandler
import common.KeyValuePair
import consentflow.ConsentManager
import flutterbridge.ConsentFlowListener
import prefs.PrefsHolder
import runner.TaskRunner
import util.ErrorLogger

class ConsentUpdateTask private constructor(
    val choice: Int,
    val manager: ConsentManager,
    val flow: ConsentFlowListener?,
    val mode: Int
) : Runnable {

    /**
     * Choice first selects mode 1, the status update.
     */
    constructor(choice: Int, manager: ConsentManager, flow: ConsentFlowListener?) : this(choice, manager, flow, 1)

    /**
     * Listener first selects mode 0, the dismiss callback.
     */
    constructor(flow: ConsentFlowListener?, choice: Int, manager: ConsentManager) : this(choice, manager, flow, 0)

    override fun run() {
        when (mode) {
            0 -> try {
                // A null flow throws here, and the catch below only logs it.
                val listener = flow!!
                (listener.handler as ConsentFlowMethodHandler).invokeMethod(
                    listener.flowId as String,
                    "onDismiss",
                    arrayOf(KeyValuePair("status", choice))
                )
            } catch (e: Throwable) {
                Log.e("CAS.AI",
                    "Consent Flow on dismiss listener error: "
                            + e.javaClass.name, e)
            }
            else -> {

                var choice = choice
                val prefs = Services.consentData
                // Only choices 1 to 4 rewrite privacy state. Any other value goes to
                // manager.status unchanged.
                if (choice == 1 || choice == 2 || choice == 3 || choice == 4) {
                    when (choice) {
                        1 -> {
                            prefs.personalized = 1
                            prefs.ccpaState = 2
                        }
                        2 -> {
                            prefs.personalized = 2
                            prefs.ccpaState = 1
                        }
                        3 -> {
                            // Read the state stored by an IAB TCF / US Privacy consent platform
                            val purposes = PrefsHolder.defaultPreferences().getString("IABTCF_PurposeConsents", null)
                            // Uses only the first character: '1' gives 1, and any other character
                            // gives 2. For example, "0110" gives 2. A missing or empty string
                            // gives 0.
                            val purposeConsent: Char? =
                                if (purposes != null && purposes.length != 0) purposes[0] else null
                            prefs.personalized = if (purposeConsent == null) 0 else if (purposeConsent == '1') 1 else 2
                            val usPrivacy = PrefsHolder.defaultPreferences().getString("IABUSPrivacy_String", null)
                            // Takes the third character. For example, "1YYN" yields 'Y', so
                            // ccpaState is 1. Strings shorter than three characters give 0.
                            val optOut: Char? =
                                if (usPrivacy != null && 2 < usPrivacy.length) usPrivacy[2] else null
                            prefs.ccpaState = when (optOut) {
                                'Y' -> 1
                                'N' -> 2
                                else -> 0
                            }
                        }
                        else -> {
                            prefs.personalized = 0
                            prefs.ccpaState = 0
                        }
                    }

                    // A missing key reads as 5, so it and any value other than 0 or 1 leave gdpr
                    // null.
                    val gdprState = PrefsHolder.defaultPreferences().getInt("IABTCF_gdprApplies", 5)
                    prefs.gdpr = when (gdprState) {
                        0 -> false
                        1 -> true
                        else -> null
                    }
                    // Records only whether the key exists, even when its string is empty.
                    prefs.tcfPurposes =
                        PrefsHolder.defaultPreferences().contains("IABTCF_PurposeConsents")
                    val context = Services.contextService.contextOrNull
                    if (context != null) try {
                        val privacy = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE).edit()
                        // A zero state removes the key instead of storing 0, so readers see it as
                        // absent.
                        if (prefs.personalized == 0) {
                            privacy.remove("privacy_gdpr")
                        } else {
                            privacy.putInt("privacy_gdpr", prefs.personalized)
                        }
                        if (prefs.ccpaState == 0) {
                            privacy.remove("privacy_ccpa")
                        } else {
                            privacy.putInt("privacy_ccpa", prefs.ccpaState)
                        }
                        privacy.apply()
                    } catch (e: Throwable) {
                        // A failed write is logged, and the status update below still runs.
                        ErrorLogger.log(e, "Edit CAS Prefs failed: ", e)
                    }
                    // After the privacy write, choices 1, 2 and 3 are all reported as 3. Only 4
                    // stays as it is.
                    if (choice != 4) choice = 3
                }
                manager.status = choice
                manager.inProgress = false
                manager.notifyStatus(choice, flow)
                if (!Services.isInitialized()) {
                    TaskRunner.execute(Services.initTask)
                }
            }
        }
    }
}
