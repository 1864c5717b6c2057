package com.alnolix.lar.bc

/**
 * The result of one command: its name, the answer text (empty unless res is 0) and the return code.
 */
data class PinpadOutput(val func: String, val output: String, val res: Int) {
    constructor(func: String, res: Int) : this(func, "", res)
}

/**
 * Receives the results of the commands; the application implements it.
 */
fun interface PinpadOutputHandler {
    fun onPinpadResult(output: PinpadOutput)
}
