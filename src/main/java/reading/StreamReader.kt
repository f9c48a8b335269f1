/*
 * Builds an InputStreamReader that must be given its charset explicitly.
 */
package reading

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class StreamReader(stream: InputStream, charset: Charset) : InputStreamReader(stream, charset)
