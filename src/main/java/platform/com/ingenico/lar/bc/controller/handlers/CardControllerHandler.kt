package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.CardProgress
import platform.com.ingenico.lar.bc.core.events.CardResponse

/**
 * Hands the reader's answers to a card command back to the CardController through the event loop.
 */
class CardControllerHandler : DeviceResponseHandler {
    override fun onResponse(data: Map<Parameter, Any>) = EventQueue.post(CardResponse(data))

    override fun onProgress(message: ProgressMessage, additionalMessage: String) =
        EventQueue.post(CardProgress(message, additionalMessage))
}
