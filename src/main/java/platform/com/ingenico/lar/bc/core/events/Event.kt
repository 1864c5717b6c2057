package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.log.Logger

/**
 * One piece of work for the event loop.
 */
interface Event {
    fun handle(controller: MainController)
}

/**
 * A command of the application: runs [call] and hands its return code on to the caller when it
 * is not 0 ([always]: even when it is 0). An exception out of the call is reported as 11.
 */
abstract class CommandEvent(
    private val func: String,
    protected val outputHandler: PinpadOutputHandler?,
    private val always: Boolean = false
) : Event {
    abstract fun call(controller: MainController): Int

    override fun handle(controller: MainController) {
        val res = try {
            call(controller)
        } catch (e: Exception) {
            Logger.e("Event", "$func failed", e)
            11
        }
        if (res != 0 || always) {
            outputHandler?.onPinpadResult(PinpadOutput(func, res))
        }
    }
}
