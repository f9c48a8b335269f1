/*
 * One process-wide TargetingOptions with age, gender, location and keywords.
 */
package core

import android.location.Location

// The app's targeting, sent with every ad request.
object AdsSettings {
    @JvmField
    val targeting = TargetingOptions()
}

// Gender: 1 male, 2 female, anything else unknown.
class TargetingOptions {
    var age = 0
    var gender = 0
    var location: Location? = null
    var keywords: Set<String>? = null
}
