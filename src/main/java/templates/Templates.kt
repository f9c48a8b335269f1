/*
 * Declares the template marker type, its error kinds, and the exception that carries a kind, a
 * message, a cause, the JSON source and a summary.
 */
package templates

import jsonsource.JsonErrorSource

interface Template

enum class TemplateErrorType { MISSING_TEMPLATE }

// defaultsMask is the compiled default-argument mask of the call site; it carries no meaning.
class TemplateException(
    @JvmField val reason: TemplateErrorType,
    message: String,
    cause: Throwable?,
    @JvmField val source: JsonErrorSource?,
    @JvmField val jsonSummary: String?,
    defaultsMask: Int
) : RuntimeException(message, cause)
