package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.log.Logger

/**
 * State shared by the commands.
 */
object PinpadState {
    private const val TAG = "PinpadState"

    /** Secure communication with the application; off unless set. */
    @Volatile
    var secureCommMode = false

    /** The timestamp and acquirer of the table that a GCR found expired, if any. */
    var expiredTable: Pair<String, String>? = null
        private set

    @JvmStatic
    fun isSecureCommMode() = secureCommMode

    @JvmStatic
    fun setTableExpired(timestamp: String, tableId: String) {
        Logger.d(TAG, "table expired: $tableId - $timestamp")
        expiredTable = Pair(timestamp, tableId)
    }

    @JvmStatic
    fun clearExecutingState() {
        expiredTable = null
    }
}
