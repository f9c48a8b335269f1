/*
 * Views implement this to apply a shadow spec, which may be null, resolved through an expression
 * resolver.
 */
package widget

import android.view.View
import div.ShadowSpec
import expression.ExpressionResolver

interface ShadowAwareView {
    fun applyShadow(resolver: ExpressionResolver, view: View, spec: ShadowSpec?)
}
