package com.alnolix.lar.bc

import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler

/**
 * What the library asks of the application's screen; the application implements it.
 */
interface PinpadCallbacks {
    /** Shows the message with the given layout id; a result other than 0 ends the running command with it. */
    fun onShowMessage(id: Int, text: String?): Int

    /** Shows a PIN entry prompt with the amount; a result other than 0 ends the running command with it. */
    fun onShowPinEntry(id: Int, text: String, amount: Long): Int

    /** Shows the menu of applications; the choice goes to [handler]. */
    fun onShowMenu(id: Int, title: String?, items: Array<String>, handler: SelectAppHandler)

    /** Tells that the running command was aborted. */
    fun onAbort()
}
