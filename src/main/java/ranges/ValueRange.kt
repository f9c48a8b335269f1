/*
 * Tests float membership inclusively: both ends count as inside, so 1f is in 0f..1f.
 */
package ranges

class ValueRange(private val min: Float, private val max: Float) {
    operator fun contains(value: Float) = value in min..max
}
