// Stand-in for libbox's (gomobile) NetworkInterface and its iterator.
package io.nekohasekai.libbox

/**
 * Empty here, unlike libbox's NetworkInterface, which exposes fields such as name and MTU.
 */
class NetworkInterface

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}
