/*
 * Lists the available text actions and runs one on a given text, answering through the reply.
 */
package processtext

import methodchannel.Reply

interface ProcessTextHandler {
    fun queryTextActions(): Map<String, String>
    fun processTextAction(text: String, labelKey: String, isTextEditable: Boolean, reply: Reply)
}
