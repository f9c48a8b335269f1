/*
 * Holds a shadow flag expression with its shadow value, and a function signature's argument list.
 */
package div

import evaluable.FunctionArgument
import expression.Expression

class ShadowSpec(@JvmField val hasShadow: Expression<Boolean>, @JvmField val shadow: Any?)

class FunctionSignature(private val args: List<FunctionArgument>) {
    fun argumentList(): List<FunctionArgument> = args
}
