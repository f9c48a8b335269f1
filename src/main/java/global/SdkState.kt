/*
 * Process-wide holder of the ad manager, volatile for visibility across threads, and of one shared
 * settings object.
 */
package global

import ads.AdManager
import com.velvovik.internal.impl.AdsSettingsImpl

object SdkState {
    @JvmField
    @Volatile
    var manager: AdManager? = null
    @JvmField
    val settings = AdsSettingsImpl()
}
