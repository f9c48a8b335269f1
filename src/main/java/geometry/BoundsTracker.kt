/*
 * Accumulates the bounding box of transformed points into an array the caller owns and must seed.
 */
package geometry

// Widens v = [minX, maxX, minY, maxY] by points mapped through the column-major 4x4 matrix m.
class BoundsTracker(private val isAffine: Boolean, private val m: DoubleArray, private val v: DoubleArray) {
    fun addPoint(x: Double, y: Double) {
        // Projective matrices divide by w: for example, m[3]=0.5, x=2, y=0 and m[15]=1 give w=1/2.
        val w = if (isAffine) 1.0 else 1 / (m[3] * x + m[7] * y + m[15])
        val tx = (m[0] * x + m[4] * y + m[12]) * w
        val ty = (m[1] * x + m[5] * y + m[13]) * w
        v[0] = minOf(v[0], tx); v[1] = maxOf(v[1], tx)
        v[2] = minOf(v[2], ty); v[3] = maxOf(v[3], ty)
    }
}
