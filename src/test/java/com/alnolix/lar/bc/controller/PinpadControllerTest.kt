/*
 * Calls PinpadController.init directly on a new DeviceManagerMultiplatform. It checks the key
 * locator chosen, the working keys the reader gets, and the commands reported to handler. The
 * locator mapping comes from a PinpadMultiplatform over the same reader, and handler keeps each
 * response's Command value in answers.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PinpadControllerTest {
    private val reader = DeviceManagerMultiplatform()
    private val mapping = PinpadMultiplatform(null, reader).keyLocatorMapping
    private val controller = PinpadController(reader)
    private val answers = mutableListOf<Any?>()
    private val handler = object : DeviceResponseHandler {
        override fun onResponse(data: Map<Parameter, Any>) {
            answers += data[Parameter.Command]
        }

        override fun onProgress(message: ProgressMessage, additionalMessage: String) {}
    }
    private val key = "0123456789ABCDEFFEDCBA9876543210"

    @Test
    fun `a working-key mode hands the key to the reader and is pending`() {
        // Mode 1 with key index 01 answers 1, loads the key under 00010002, and the reader's
        // LoadWorkingKey response reaches handler.
        assertEquals(1, controller.init(0, "01", 1, key, mapping, handler))
        assertEquals("00010002", controller.keyLocator)
        assertEquals(mapOf("00010002" to key), reader.workingKeys)
        assertEquals(listOf(Command.LoadWorkingKey), answers)
    }

    @Test
    fun `a DUKPT mode goes on at once and an unknown key is refused`() {
        // Mode 3 with key 00 answers 0 at once with locator 00020001, the same locator that
        // getClssPinKeyLocator gives.
        assertEquals(0, controller.init(0, "00", 3, key, mapping, handler))
        assertEquals("00020001", controller.keyLocator)
        assertEquals("00020001", controller.getClssPinKeyLocator(mapping))
        // Key 99 answers 11 and clears keyLocator, with nothing sent to the reader.
        assertEquals(11, controller.init(0, "99", 1, key, mapping, handler))
        assertNull(controller.keyLocator)
        assertEquals(emptyList<Any>(), answers)
        assertEquals(emptyMap<String, String>(), reader.workingKeys)
    }
}
