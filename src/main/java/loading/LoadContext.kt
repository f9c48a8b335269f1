/*
 * Groups a cache, a request and an ad, all untyped and nullable.
 */
package loading

class LoadContext(@JvmField val cache: Any?, @JvmField val request: Any?, @JvmField val ad: Any?)
