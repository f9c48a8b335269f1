/*
 * Holds loaded ads keyed by string in a ConcurrentHashMap, so threads can share it without outside
 * locking.
 */
package cache

import java.util.concurrent.ConcurrentHashMap

class AdCache {
    @JvmField val loadedAds: MutableMap<String, Any> = ConcurrentHashMap()
}
