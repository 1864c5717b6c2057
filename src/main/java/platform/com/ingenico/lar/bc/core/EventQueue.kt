package platform.com.ingenico.lar.bc.core

import kotlinx.coroutines.channels.Channel
import platform.com.ingenico.lar.bc.core.events.Event

/**
 * The events waiting for the loop: posted from any thread, consumed one at a time by the loop.
 */
object EventQueue {
    private val events = Channel<Event>(Channel.UNLIMITED)

    fun post(event: Event) {
        events.trySend(event)
    }

    /** Drops the events still waiting. */
    fun clear() {
        while (events.tryReceive().isSuccess) {
        }
    }

    /** Suspends until an event is posted. */
    suspend fun consume(): Event? = events.receive()
}
