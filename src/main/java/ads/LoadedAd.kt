/*
 * Declares an open, empty base class that loaded-ad types can extend.
 */
package ads

open class LoadedAd
