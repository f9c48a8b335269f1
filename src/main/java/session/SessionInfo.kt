package session

import com.velvovik.internal.impl.SdkInitController

// hash is the applied config's hash, or "Connection failed" when init found no config.
class SessionInfo(
    @JvmField val restricted: Boolean,
    @JvmField val hash: String?,
    @JvmField val manager: SdkInitController,
    @JvmField val countryCode: String?
)
