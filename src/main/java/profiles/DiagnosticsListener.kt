/*
 * Reports an install result, as a code with an optional payload, and reports a compressed profile.
 */
package profiles

import java.io.Serializable

interface DiagnosticsListener {
    fun onInstallResult(code: Int, serializable: Serializable?)
    fun onCompressedProfile()
}
