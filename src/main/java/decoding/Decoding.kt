/*
 * Declares two empty marker classes with no members or state.
 */
package decoding

class PlayerMessage
class ReuseInfo
