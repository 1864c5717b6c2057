/*
 * Runs PinpadSession against the one reader object from DeviceManagerMultiplatform.getManager,
 * posting events and checking the PinpadOutput each one yields. The reader object is shared by
 * every test, so resetReader clears its failing and commands lists after each one. gin sets
 * version, capabilities and serial before each GIN, and sessions keep their files in a JUnit temp
 * folder.
 */
package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.Config
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadSession
import com.alnolix.lar.bc.TestRecords
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.ReaderVersionInfoMultiplatform
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.alnolix.lar.bc.controller.MainController
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.core.events.CommandEvent
import platform.com.ingenico.lar.bc.core.events.Event
import platform.com.ingenico.lar.bc.core.events.GetInfo
import platform.com.ingenico.lar.bc.core.events.GetTimestamp
import platform.com.ingenico.lar.bc.core.events.TableLoadRecords

class EventLoopTest {
    @TempDir
    lateinit var dir: File

    /**
     * getManager always returns the same instance, so reader settings made here stay until they
     * are reset.
     */
    private val reader = DeviceManagerMultiplatform.getManager()

    @AfterEach
    fun resetReader() {
        // Version, capabilities and serial are not reset here, because gin sets them on every
        // call.
        reader.failing.clear()
        reader.commands.clear()
    }

    private fun gin(hardware: String, major: Int, minor: Int, capabilities: String, serial: String): List<PinpadOutput> {
        reader.version = ReaderVersionInfoMultiplatform(hardware, major, minor)
        reader.capabilities = capabilities
        reader.serialNumber = serial
        // Opens a fresh session for each call, and use closes it once the outputs are taken.
        return PinpadSession(dir).use { pinpad ->
            pinpad.post(GetInfo(pinpad.out))
            val first = pinpad.next()
            // On success only one output is expected; otherwise a second one is polled for up to
            // two seconds, so a late extra answer shows up in the list.
            listOfNotNull(first, if (first.res == 0) null else pinpad.outputs.poll(2, java.util.concurrent.TimeUnit.SECONDS))
        }
    }

    /** The vendor name that the code gives, padded to 20. */
    private val vendor by lazy { Regex("[^ ]+ +").matchAt(gin("SIM-A", 1, 0, "E0F0C8F000B0A00F", "SN").single().output, 0)!!.value }

    /**
     * Builds the expected 100-character answer: vendor 20, model with memory 19, a fixed C,
     * firmware 20, spec version 4, library version 16 and serial 20.
     */
    private fun answer(hardware: String, firmware: String, serial: String) =
        vendor + "$hardware;256KB".padEnd(19) + "C" + firmware.padEnd(20) +
            Config.specVersion.padEnd(4) + Config.bcLibVersion.padEnd(16) + serial.padEnd(20)

    @Test
    fun `GIN answers the reader's model, firmware, lock state and serial number`() {
        // The bytes 0x01 and 0x19 are dropped from the serial, giving SN123, and lock byte 0F
        // gives E.
        val first = gin("SIM-A", 3, 12, "E0F0C8F000B0A00F", "SN\u0001123\u0019")
        // The firmware is major.minor padded to 19 characters, with the lock letter as its
        // twentieth.
        assertEquals(listOf(PinpadOutput("GIN", answer("SIM-A", "3.12".padEnd(19) + "E", "SN123"), 0)), first)
        assertEquals(100, first[0].output.length)
        assertEquals(20, vendor.length)
        // Minor 4 prints as 4, not 04, and lock byte 1D gives L.
        val second = gin("SIM-B", 10, 4, "E0F0C8F000B0A01D", "SB-77")
        assertEquals(answer("SIM-B", "10.4".padEnd(19) + "L", "SB-77"), second.single().output)
    }

    @Test
    fun `GIN gives 40 on a reader error or an unknown lock byte`() {
        reader.failing.add(Command.ReadVersion)
        // A failing ReadVersion gives only code 40, with no output text.
        assertEquals(listOf(PinpadOutput("GIN", 40)), gin("SIM-A", 3, 12, "E0F0C8F000B0A00F", "SN"))
        reader.failing.clear()
        reader.failing.add(Command.ReadCapabilities)
        assertEquals(listOf(PinpadOutput("GIN", 40)), gin("SIM-A", 3, 12, "E0F0C8F000B0A00F", "SN"))
        reader.failing.clear()
        // An unknown lock byte reports 40 and nothing more.
        assertEquals(listOf(PinpadOutput("GIN", 40)), gin("SIM-A", 3, 12, "E0F0C8F000B0A0AA", "SN"))
    }

    @Test
    fun `table events hand each return code on and GTS reads the stored timestamp`() {
        PinpadSession(dir).use { pinpad ->
            assertEquals(listOf(20, 0, 0), pinpad.loadTables("2026121701", TestRecords.aid("01", "01", "A0000000031010", "VISA CREDITO"),
                TestRecords.capk("01", "01", "A000000003", "92", "03", "AB".repeat(176))))
            pinpad.post(GetTimestamp("01", pinpad.out))
            // GTS reads back the timestamp just stored for acquirer 01.
            assertEquals(PinpadOutput("GTS", "2026121701", 0), pinpad.next())
            pinpad.post(TableLoadRecords("01", pinpad.out))
            // TLR outside a table session gives 10.
            assertEquals(PinpadOutput("TLR", 10), pinpad.next())
            // The same timestamp gives 0 on init, the malformed records "123" give 11, and end
            // gives 0.
            assertEquals(listOf(0, 11, 0), pinpad.loadTables("2026121701", "123"))
        }
    }

    @Test
    fun `the loop serves events until Close and survives a failing one`() {
        val pinpad = PinpadSession(dir)
        pinpad.post(object : CommandEvent("XYZ", pinpad.out) {
            override fun call(controller: MainController): Int = throw IllegalStateException("broken")
        })
        // The thrown exception becomes code 11 under the event's own name, and the loop keeps
        // serving events.
        assertEquals(PinpadOutput("XYZ", 11), pinpad.next())
        pinpad.post(GetTimestamp("07", pinpad.out))
        // Acquirer 07 has no tables, so GTS answers an empty timestamp with code 0.
        assertEquals(PinpadOutput("GTS", "", 0), pinpad.next())
        // GIN's second step is still waiting when Close comes: it must not reach the next open.
        val hold = CountDownLatch(1)
        // This event blocks the loop until hold is released, so GIN and Close queue up behind it.
        pinpad.post(object : Event {
            override fun handle(controller: MainController) = hold.await()
        })
        pinpad.post(GetInfo(pinpad.out))
        pinpad.post(Close())
        // Releasing the latch lets the loop run GIN and then Close.
        hold.countDown()
        runBlocking { pinpad.job.join() }
        // The reader's last command must be EMVTransactionStop, so nothing from GIN follows the
        // close.
        assertEquals(Command.EMVTransactionStop, reader.commands.last())
        // A new session on the same folder still answers normally.
        PinpadSession(dir).use { next ->
            next.post(GetTimestamp("07", next.out))
            assertEquals(PinpadOutput("GTS", "", 0), next.next())
        }
        // The closed session holds no leftover output, such as a late GIN answer.
        assertEquals(emptyList<PinpadOutput>(), pinpad.outputs.toList())
    }
}
