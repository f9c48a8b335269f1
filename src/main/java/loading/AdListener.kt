/*
 * Aliases the mediation load listener and defines a request carrying one string key.
 */
package loading

typealias AdListener = mediation.AdLoadListener

class AdRequest(@JvmField val key: String)
