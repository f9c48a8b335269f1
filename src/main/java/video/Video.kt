/*
 * Declares player-side holders, and an event that calls a listener's onEvent with its kind, event
 * time and counters when a listener set dispatches it.
 */
package video

import decoding.PlayerMessage
import player.EventTime
import player.ListenerSet
import player.PlayerListener
import player.PlayerWrapper

class MediaSource

class PlayerHolder(@JvmField val wrapper: PlayerWrapper)

class ListenerEvent(private val eventTime: EventTime, private val counters: PlayerMessage, private val kind: Int) :
    ListenerSet.Event {
    override fun invoke(listener: PlayerListener) = listener.onEvent(kind, eventTime, counters)
}
