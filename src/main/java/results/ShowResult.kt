/*
 * Declares a stateless result type that callers share through one companion instance.
 */
package results

class ShowResult {
    companion object {
        @JvmField
        val instance = ShowResult()
    }
}
