/*
 * A load request identified by one string id.
 */
package mediation

class LoadRequest(@JvmField val id: String)
