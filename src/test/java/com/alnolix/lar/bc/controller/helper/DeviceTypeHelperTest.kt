/*
 * Checks DeviceTypeHelper's device lists and its per-device feature answers, and the lookup of a
 * type from a Bluetooth address prefix or a name prefix. The lists are compared as sets, so their
 * order is not pinned down, and no state is shared between tests.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.rua.DeviceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeviceTypeHelperTest {
    @Test
    fun `device lists follow each device's characteristics`() {
        // supportedDevices is compared with a Set directly, while the other lists are turned into
        // sets first.
        assertEquals(setOf(DeviceType.RP750x, DeviceType.MOBY8500, DeviceType.MOBY6500, DeviceType.RP350x, DeviceType.G4x),
            DeviceTypeHelper.supportedDevices)
        // RP350x and G4x are expected outside the Bluetooth list.
        assertEquals(setOf(DeviceType.RP750x, DeviceType.MOBY8500, DeviceType.MOBY6500), DeviceTypeHelper.bluetoothDevices.toSet())
        // A flag set to false counts as absent.
        assertEquals(setOf(DeviceType.RP750x, DeviceType.RP350x, DeviceType.G4x), DeviceTypeHelper.audioJackDevices.toSet())
    }

    @Test
    fun `has answers are true only for a present true flag or a value`() {
        assertTrue(DeviceTypeHelper.hasBluetooth(DeviceType.RP750x)) // an address prefix counts as set
        // RP350x gives false here, which agrees with its absence from bluetoothDevices.
        assertFalse(DeviceTypeHelper.hasBluetooth(DeviceType.RP350x))
        assertTrue(DeviceTypeHelper.supportContactless(DeviceType.MOBY6500))
        assertFalse(DeviceTypeHelper.supportContactless(DeviceType.G4x))
        assertFalse(DeviceTypeHelper.hasAudioJack(DeviceType.MOBY8500))
        assertTrue(DeviceTypeHelper.hasChipReader(DeviceType.RP350x))
        assertFalse(DeviceTypeHelper.hasDisplay(DeviceType.RP350x))
        assertFalse(DeviceTypeHelper.hasPinpad(DeviceType.G4x))
        assertTrue(DeviceTypeHelper.hasModelVersionFormat(DeviceType.RP750x))
    }

    @Test
    fun `type is found by Bluetooth address or name prefix`() {
        assertEquals(DeviceType.RP750x, DeviceTypeHelper.getTypeFromAddress("8C:DE:52:01:02:03"))
        // Either MOBY model is accepted for this prefix, so which one the lookup returns is left
        // open.
        assertTrue(DeviceTypeHelper.getTypeFromAddress("E8:9A:FF:01:02:03") in setOf(DeviceType.MOBY8500, DeviceType.MOBY6500))
        // An unknown prefix gives null, not a default type.
        assertNull(DeviceTypeHelper.getTypeFromAddress("00:11:22:33:44:55"))
        assertEquals(DeviceType.RP750x, DeviceTypeHelper.getTypeFromName("RP750x-1234"))
        // The short name prefix MOB85 is enough to give MOBY8500.
        assertEquals(DeviceType.MOBY8500, DeviceTypeHelper.getTypeFromName("MOB85-0001"))
        // Devices without Bluetooth are never found by name.
        assertNull(DeviceTypeHelper.getTypeFromName("RP350x-1234"))
    }
}
