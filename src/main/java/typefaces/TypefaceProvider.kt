/*
 * Supplies a typeface for each of four weights, from light to bold.
 */
package typefaces

import android.graphics.Typeface

interface TypefaceProvider {
    fun getLight(): Typeface
    fun getRegular(): Typeface
    fun getMedium(): Typeface
    fun getBold(): Typeface
}
