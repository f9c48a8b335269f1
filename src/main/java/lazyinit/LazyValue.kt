/*
 * Names a lazily computed value of any type, which may be null.
 */
package lazyinit

typealias LazyValue = Lazy<Any?>
