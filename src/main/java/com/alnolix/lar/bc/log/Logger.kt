package com.alnolix.lar.bc.log

import java.util.logging.Level

/**
 * The library's log, written to plain JVM logging under the caller's tag.
 */
object Logger {
    private fun log(level: Level, tag: String, msg: String, throwable: Throwable? = null) {
        java.util.logging.Logger.getLogger(tag).log(level, msg, throwable)
    }

    @JvmStatic
    fun d(tag: String, msg: String) = log(Level.FINE, tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = log(Level.INFO, tag, msg)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) = log(Level.SEVERE, tag, msg, throwable)
}
