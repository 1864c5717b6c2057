package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController

/** TLI: starts a table load (acquirer and timestamp). */
class TableLoadInit(private val input: String, outputHandler: PinpadOutputHandler) :
    CommandEvent("TLI", outputHandler, true) {
    override fun call(controller: MainController) = controller.tableLoader.init(input)
}

/** TLR: loads table records. */
class TableLoadRecords(private val input: String, outputHandler: PinpadOutputHandler) :
    CommandEvent("TLR", outputHandler, true) {
    override fun call(controller: MainController) = controller.tableLoader.load(input)
}

/** TLE: ends the table load. */
class TableLoadEnd(outputHandler: PinpadOutputHandler) : CommandEvent("TLE", outputHandler, true) {
    override fun call(controller: MainController) = controller.tableLoader.end()
}

/** GTS: answers the stored table timestamp of an acquirer. */
class GetTimestamp(private val acquirerId: String, outputHandler: PinpadOutputHandler) :
    CommandEvent("GTS", outputHandler) {
    override fun call(controller: MainController): Int {
        outputHandler?.onPinpadResult(PinpadOutput("GTS", controller.tableLoader.timestamp(acquirerId).orEmpty(), 0))
        return 0
    }
}
