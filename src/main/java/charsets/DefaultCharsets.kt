/*
 * Names UTF-8 as the default charset, exposed as a static field for Java callers.
 */
package charsets

import java.nio.charset.Charset

object DefaultCharsets {
    @JvmField val DEFAULT: Charset = Charsets.UTF_8
}
