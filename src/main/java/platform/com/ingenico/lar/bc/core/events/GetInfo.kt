package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import platform.com.ingenico.lar.bc.controller.handlers.GetInfoHandler

/**
 * GIN: asks the reader for its version, answered to GetInfoHandler; with a callback (GetInfoHandler's
 * second step) asks for its capabilities instead.
 */
class GetInfo(outputHandler: PinpadOutputHandler? = null, private val callback: DeviceResponseHandler? = null) :
    CommandEvent("GIN", outputHandler) {
    override fun call(controller: MainController): Int {
        if (callback != null) {
            controller.reader.readCapabilities(callback)
        } else {
            controller.reader.readVersion(GetInfoHandler(outputHandler!!))
        }
        return 0
    }
}
