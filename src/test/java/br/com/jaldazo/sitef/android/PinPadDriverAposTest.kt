/*
 * Checks that PinPadDriverApos reports itself unimplemented and, through IPinPadDriver, answers
 * false to start and 0 to write and read, while flush and terminate return without throwing.
 */
package br.com.jaldazo.sitef.android

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class PinPadDriverAposTest {
    @Test
    fun `the host sees a driver that does nothing`() {
        assertFalse(PinPadDriverApos.isImplemented())
        val driver: IPinPadDriver = PinPadDriverApos(null, object : PPDisplayLogger {})
        assertFalse(driver.start())
        driver.flush()
        assertEquals(0, driver.write(byteArrayOf(1, 2), 2))
        assertEquals(0, driver.read(ByteArray(4), 4, 100))
        driver.terminate()
    }
}
