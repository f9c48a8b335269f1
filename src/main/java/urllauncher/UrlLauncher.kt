/*
 * Provides the binary codec and the per-operation handler for the URL launcher's message channels.
 * The codec tags the two option classes with their own type bytes and encodes each as a list of
 * its fields; everything else goes to the standard codec. Each handler is fixed to one operation
 * index, casts the decoded argument list and hands the API result to pigeonReply.
 */
package urllauncher

import com.velvovik.adapters.exchange.rendering.sdk.UrlLauncherApi
import messagechannel.BasicMessageChannel
import pathprovider.StandardMessageCodec
import pathprovider.pigeonReply
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

data class WebViewOptions(val enableJavaScript: Boolean, val enableDomStorage: Boolean, val headers: Map<String, String>)

data class BrowserOptions(val showTitle: Boolean)

// Adds WebViewOptions (128) and BrowserOptions (129), each sent as the list of its fields.
@Suppress("UNCHECKED_CAST")
class UrlLauncherCodec : StandardMessageCodec() {
    /**
     * The type byte is masked to 0..255 so that 128 and 129 match; as signed bytes they are
     * negative.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt() and 0xff) {
        128 -> (readValue(buffer) as List<*>).let { WebViewOptions(it[0] as Boolean, it[1] as Boolean, it[2] as Map<String, String>) }
        129 -> BrowserOptions((readValue(buffer) as List<*>)[0] as Boolean)
        else -> super.readValueOfType(type, buffer)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Each option class writes its tag byte before its field list, which is the order
        // readValueOfType reads them in.
        when (value) {
            is WebViewOptions -> { stream.write(128); writeValue(stream, listOf(value.enableJavaScript, value.enableDomStorage, value.headers)) }
            is BrowserOptions -> { stream.write(129); writeValue(stream, listOf(value.showTitle)) }
            else -> super.writeValue(stream, value)
        }
    }

    companion object {
        @JvmField val INSTANCE = UrlLauncherCodec()
    }
}

@Suppress("UNCHECKED_CAST")
class UrlLauncherReplyHandler(private val api: UrlLauncherApi, private val index: Int) : BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = pigeonReply(reply) {
        // Operations 0 to 2 require a non-null argument list. Index 3 and the fallback ignore it,
        // and the fallback closes the web view and replies null.
        val args = message as List<*>?
        when (index) {
            0 -> api.canLaunchUrl(args!![0] as String)
            1 -> api.launchUrl(args!![0] as String, args[1] as Map<String, String>, args[2] as Boolean)
            2 -> api.openUrlInApp(args!![0] as String, args[1] as Boolean, args[2] as WebViewOptions, args[3] as BrowserOptions)
            3 -> api.supportsCustomTabs()
            else -> { api.closeWebView(); null }
        }
    }
}
