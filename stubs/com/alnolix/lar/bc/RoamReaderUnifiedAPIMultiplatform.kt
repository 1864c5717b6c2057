// Stand-in for the card reader SDK's entry point: only the list of devices that the SDK supports.
package com.alnolix.lar.bc

import com.alnolix.lar.bc.rua.DeviceType

class RoamReaderUnifiedAPIMultiplatform {
    fun getSupportedDevices(): List<DeviceType>? = DeviceType.values().toList()
}
