/*
 * Aliases the binary messenger and the basic message channel in this package.
 */
package messaging

typealias BinaryMessenger = channels.BinaryMessenger
typealias MessageChannel = messagechannel.BasicMessageChannel
