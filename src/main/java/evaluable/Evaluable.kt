/*
 * Base type for evaluated expression nodes, plus the value types those nodes can have, the error
 * raised on failure, and an argument's declared type.
 */
package evaluable

import com.velvovik.adapters.exchange.rendering.mraid.methods.MraidMethodHandler

abstract class Evaluable {
    abstract fun eval(evaluator: MraidMethodHandler): Any?
}

enum class EvaluableType { INTEGER, NUMBER, BOOLEAN, STRING, DATETIME, COLOR, URL, DICT, ARRAY }

class EvaluationException(message: String, cause: Throwable?) : RuntimeException(message, cause)

class FunctionArgument(@JvmField val type: EvaluableType)
