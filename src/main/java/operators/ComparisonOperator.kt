/*
 * Four singleton markers for the comparison kinds less, less-or-equal, greater-or-equal and
 * greater.
 */
package operators

abstract class ComparisonOperator
object LessOperator : ComparisonOperator()
object LessOrEqualOperator : ComparisonOperator()
object GreaterOrEqualOperator : ComparisonOperator()
object GreaterOperator : ComparisonOperator()
