/*
 * A key with a nullable value, plus a TypeStorage alias for ContextFlags.
 */
package common

class KeyValuePair(@JvmField val key: String, @JvmField val value: Any?)

typealias TypeStorage = util.ContextFlags
