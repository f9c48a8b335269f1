/*
 * A callback told when an ad has loaded.
 */
package mediation

interface AdLoadListener {
    fun onAdLoaded()
}
