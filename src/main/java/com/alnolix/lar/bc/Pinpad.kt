package com.alnolix.lar.bc

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import platform.com.ingenico.lar.bc.core.startEventLoop

/**
 * The library's entry: the application opens it once, then posts the commands' events to
 * EventQueue; posting Close ends the loop.
 */
object Pinpad {
    /** The application's data folder, where the tables and the reader's configuration checksum are kept. */
    internal var context: File? = null
        private set

    internal var callbacks: PinpadCallbacks? = null
        private set

    /**
     * Keeps the data folder and the callbacks, then starts the event loop in the background.
     * @return the loop's job, which completes once Close is handled
     */
    fun open(context: File, callbacks: PinpadCallbacks): Job {
        this.context = context
        this.callbacks = callbacks
        return CoroutineScope(Dispatchers.Default).launch { startEventLoop() }
    }
}
