/*
 * Gives short local names to Kotlin reflection's type projection and variance types.
 */
package reflection

typealias TypeProjection = kotlin.reflect.KTypeProjection
typealias Variance = kotlin.reflect.KVariance
