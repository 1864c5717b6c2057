package com.alnolix.lar.bc.kmp

import java.io.File

/**
 * What the platform gives the controllers: the application's data folder and the card reader.
 */
class PinpadMultiplatform(val context: File?, val deviceManager: DeviceManagerMultiplatform?) {
    /**
     * The reader's PIN key locators from the resource keymap: "<encryption mode>;<key index>" to
     * the locator, and "CLSS" to the contactless PIN key's.
     */
    val keyLocatorMapping: Map<String, String> =
        javaClass.getResourceAsStream("/keymap")!!.bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }
}
