/*
 * Single-method callback receiving errors and warnings as two separate lists, callable as a
 * function.
 */
package bindings

fun interface ErrorObserver {
    operator fun invoke(errors: List<Throwable>, warnings: List<Throwable>)
}
