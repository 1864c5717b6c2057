package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform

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
}
