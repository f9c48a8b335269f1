/*
 * Keys a media period for lookups, and equality compares both the uid and the ad group index.
 */
package source

// An ad period has an ad group index other than -1.
data class MediaPeriodKey(val uid: Any?, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}
