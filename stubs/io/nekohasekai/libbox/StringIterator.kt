// Stand-in for libbox's gomobile StringIterator.
package io.nekohasekai.libbox

interface StringIterator {
    fun hasNext(): Boolean
    fun len(): Int
    fun next(): String
}
