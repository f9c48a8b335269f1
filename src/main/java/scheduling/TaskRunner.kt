/*
 * Declares a stateless runner type that callers reach through one shared INSTANCE.
 */
package scheduling

class TaskRunner {
    companion object {
        @JvmField val INSTANCE = TaskRunner()
    }
}
