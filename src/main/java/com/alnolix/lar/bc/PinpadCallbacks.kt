package com.alnolix.lar.bc

/**
 * What the library asks of the application's screen; the application implements it.
 */
interface PinpadCallbacks {
    /** Shows the message with the given layout id; a result other than 0 ends the running command with it. */
    fun onShowMessage(id: Int, text: String?): Int
}
