/*
 * Looks up network adapters by exact name, copies a network's pending remote settings onto its
 * adapter, and keeps shared app state and a plain banner frame.
 */
package core

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.adapters.admob.AdMobAdapter
import com.velvovik.adapters.yandex.YandexAdapter
import com.velvovik.internal.ConfigData
import com.velvovik.internal.NetworkConfig
import com.velvovik.mediation.MediationAdapter
import java.util.concurrent.ConcurrentHashMap

// The network adapters the SDK has code for, by network name.
class AdapterRegistry {
    @JvmField
    val adapters: MutableMap<String, MediationAdapter> =
        ConcurrentHashMap(mapOf("Yandex" to YandexAdapter(), "AdMob" to AdMobAdapter()))

    /**
     * Unknown names give null.
     */
    fun findAdapter(name: String): MediationAdapter? = adapters[name]

    companion object {
        @JvmStatic
        fun applyNetwork(data: NetworkConfig, config: ConfigData, adapter: MediationAdapter) {
            // Only a non-null pendingData replaces remoteSettings; otherwise the earlier value
            // stays.
            data.pendingData?.let { adapter.remoteSettings = it }
        }
    }
}

class AppState {
    @JvmField
    var wasInterstitialAvailable: Boolean? = null
    @JvmField
    var state = 0

    fun lifecycleState() = state

    companion object {
        @JvmField
        val instance = AppState()
    }
}

open class BannerView(context: Context) : FrameLayout(context)
