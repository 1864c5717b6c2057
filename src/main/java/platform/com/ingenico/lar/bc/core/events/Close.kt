package platform.com.ingenico.lar.bc.core.events

import com.alnolix.lar.bc.controller.MainController

/**
 * Closes the library: the database is closed and the event loop ends after this event.
 */
class Close : Event {
    override fun handle(controller: MainController) {
        controller.dao.close()
    }
}
