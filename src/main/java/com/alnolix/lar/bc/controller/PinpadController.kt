package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.rua.DeviceResponseHandler

/**
 * The pinpad's own settings on the reader.
 */
class PinpadController(private val reader: DeviceManagerMultiplatform) {
    /** The reader's owner lock, as its capabilities report it. */
    enum class OwnerLockState {
        LOCKED,
        ENABLED,
        DISABLED,
        UNSUPPORTED,
        UNKNOWN
    }

    /** The PIN key locator that the last init chose; null when it knew no key. */
    var keyLocator: String? = null
        private set

    /**
     * Chooses the PIN key of the GOC's encryption mode and key index in the mapping (see
     * PinpadMultiplatform.keyLocatorMapping). Modes 0 and 1 (master key / working key, DES and
     * 3DES) send the working key to the reader, whose answer goes to the handler: 1, pending.
     * DUKPT modes (2, 3) need nothing: 0. 11 when the mapping has no key for the mode and index.
     * @param reserved not used (the caller passes 0)
     */
    fun init(reserved: Int, keyIndex: String, encryptMode: Int, workingKey: String, mapping: Map<String, String>,
             handler: DeviceResponseHandler): Int {
        val locator = mapping["$encryptMode;$keyIndex"]
        keyLocator = locator
        if (locator == null) return 11
        if (encryptMode > 1) return 0
        reader.loadWorkingKey(locator, workingKey, handler)
        return 1
    }

    fun getClssPinKeyLocator(mapping: Map<String, String>): String? = mapping["CLSS"]
}
