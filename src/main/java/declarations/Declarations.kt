/*
 * Two holders of name-callback lists, copy-on-write so listeners can be added while others
 * iterate.
 */
package declarations

import java.util.concurrent.CopyOnWriteArrayList

class VariableController {
    val declarationListeners = CopyOnWriteArrayList<(String) -> Unit>()
}

class VariableSource {
    val declarationListeners = CopyOnWriteArrayList<(String) -> Unit>()
}
