package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage

/** GCR: reads a card. */
class GetCard(private val input: String, outputHandler: PinpadOutputHandler) : CommandEvent("GCR", outputHandler) {
    override fun call(controller: MainController) = controller.card.getCard(input, outputHandler!!)
}

/** Resumes the GCR that found its table expired, once the tables are loaded. */
class Resume : CommandEvent("GCR", null) {
    override fun call(controller: MainController): Int {
        controller.card.resume()
        return 0
    }
}

/** The reader's answer to a card command. */
class CardResponse(private val data: Map<Parameter, Any>) : CommandEvent("", null) {
    override fun call(controller: MainController): Int {
        controller.card.onResponse(data)
        return 0
    }
}

/** The reader's progress during a card command. */
class CardProgress(private val message: ProgressMessage, private val additionalMessage: String) :
    CommandEvent("", null) {
    override fun call(controller: MainController): Int {
        controller.card.onProgress(message, additionalMessage)
        return 0
    }
}

/** The reader's answer to the working key load of GOC. */
class GoOnChipInitResponse(private val data: Map<Parameter, Any>) : CommandEvent("GOC", null) {
    override fun call(controller: MainController): Int {
        controller.card.onGoOnChipInitResponse(data)
        return 0
    }
}

/** The caller's choice in the application menu. */
class AppSelected(private val resultCode: Int, private val selected: Int) : CommandEvent("GCR", null) {
    override fun call(controller: MainController): Int {
        controller.card.onAppSelected(resultCode, selected)
        return 0
    }
}

/** GOC: goes on with the chip (PIN, first cryptogram). */
class GoOnChip(private val input: String, outputHandler: PinpadOutputHandler) : CommandEvent("GOC", outputHandler) {
    override fun call(controller: MainController) = controller.card.goOnChip(input, outputHandler!!)
}

/** FNC: finishes the chip with the host's answer (second cryptogram). */
class FinishChip(private val input: String, outputHandler: PinpadOutputHandler) : CommandEvent("FNC", outputHandler) {
    override fun call(controller: MainController) = controller.card.finishChip(input, outputHandler!!)
}

/** CNG: changes EMV parameters of the running transaction. */
class ChangeParameter(private val input: String, outputHandler: PinpadOutputHandler) :
    CommandEvent("CNG", outputHandler, true) {
    override fun call(controller: MainController) = controller.card.changeParameter(input)
}

/** Aborts the running card command. */
class Abort : CommandEvent("", null) {
    override fun call(controller: MainController): Int {
        controller.card.abort()
        return 0
    }
}
