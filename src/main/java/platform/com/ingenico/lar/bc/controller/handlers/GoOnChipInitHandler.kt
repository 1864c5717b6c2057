package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.GoOnChipInitResponse

/**
 * Hands the reader's answer to the working key load back to GOC through the event loop.
 */
class GoOnChipInitHandler : DeviceResponseHandler {
    override fun onResponse(data: Map<Parameter, Any>) = EventQueue.post(GoOnChipInitResponse(data))

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d("GoOnChipInitHandler", "onProgress: $message - $additionalMessage")
    }
}
