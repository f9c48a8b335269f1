/*
 * An expression yields a value from a resolver; Constant returns its fixed value and ignores the
 * resolver.
 */
package expression

interface ExpressionResolver

abstract class Expression<T> {
    abstract fun evaluate(resolver: ExpressionResolver): T

    class Constant<T>(@JvmField val value: T) : Expression<T>() {
        override fun evaluate(resolver: ExpressionResolver) = value
    }
}
