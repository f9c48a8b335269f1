/*
 * Provides one shared instance, since the private constructor blocks any other.
 */
package defaults

// The "no payload" sentinel.
class DefaultTagValue private constructor() {
    companion object {
        @JvmField val INSTANCE = DefaultTagValue()
    }
}
