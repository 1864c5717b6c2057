/*
 * Pulls events from EventQueue and lets each handle itself against one shared MainController,
 * stopping on scope cancellation or after handling a Close event.
 */
package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import platform.com.ingenico.lar.bc.core.events.Close

internal suspend fun CoroutineScope.startEventLoop() {
    val controller = MainController()
    var stopped = false
    while (isActive && !stopped) {
        // A null from consume just repeats the loop.
        EventQueue.consume()?.let { event ->
            event.handle(controller)
            stopped = (event is Close)
        }
    }
    Logger.d("EventLoop", "Finishing loop")
}
