package platform.com.ingenico.lar.bc.controller.handlers

import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.AppSelected

/**
 * Takes the result of the application menu (PinpadCallbacks.onShowMenu) from the caller.
 */
object SelectAppHandler {
    /**
     * @param resultCode 0 when an item was chosen, else the code that ends GCR
     * @param selected the index of the chosen item
     */
    fun onAppSelected(resultCode: Int, selected: Int) = EventQueue.post(AppSelected(resultCode, selected))
}
