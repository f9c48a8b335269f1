/*
 * Loads an app-open ad using the given context, or the service locator's context when none is
 * given.
 */
package tasks

import ads.LoadError
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdManager
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAppOpen

// Kind 11: loads the app-open ad and reports the outcome to its owner.
class MediationLoadTask(
    @JvmField val kind: Int,
    @JvmField val owner: AppOpenAdManager,
    @JvmField val ad: MediationAppOpen,
    @JvmField val context: Context?
) : Runnable {
    override fun run() {
        // A null code means success and goes to the owner's load callback, if one is set. Any
        // other code is wrapped in a LoadError.
        ad.load(context ?: Services.contextService.context) { code ->
            if (code == null) owner.loadCallback?.onAdLoaded() else owner.notifyLoadFailed(LoadError(code))
        }
    }
}
