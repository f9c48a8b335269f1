/*
 * Immutable wrapper for one nullable payload; two are equal when their payloads are equal.
 */
package content

data class TagRequest(val payload: Any?)
