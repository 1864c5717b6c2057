package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.EventQueue

/**
 * Closes the library: stops the reader's EMV transaction, releases the card controller, closes the
 * database and drops the events still waiting, so that none reaches a later open; the event loop ends
 * after this event.
 */
class Close : Event {
    override fun handle(controller: MainController) {
        // The answer only goes to the log: no event may outlive the loop.
        controller.card.stop(object : DeviceResponseHandler {
            override fun onResponse(data: Map<Parameter, Any>) = Logger.d("Close", "stop: $data")

            override fun onProgress(message: ProgressMessage, additionalMessage: String) = Unit
        })
        controller.card.release()
        controller.dao.close()
        EventQueue.clear()
    }
}
