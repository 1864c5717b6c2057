/*
 * Checks TableController over tables loaded by TableLoader into a temporary SQLite file: acquirer
 * 01 has Visa and a Mastercard with contactless off, and acquirer 02 has only Visa, each with one
 * public key. prepare picks an acquirer's rows and filterApplicationIdentifiers narrows them.
 * applicationIdentifiers, publicKeys and canEnableCless then read the result, and each test calls
 * prepare before those reads.
 */
package platform.com.ingenico.lar.bc.controller

import com.alnolix.lar.bc.TestRecords.aid
import com.alnolix.lar.bc.TestRecords.capk
import com.alnolix.lar.bc.database.TableLoader
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class TableControllerTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var table: TableController

    private val visa = "A0000000031010"
    private val master = "A0000000041010"

    @BeforeEach
    fun setUp() {
        val dao = BCDatabaseDAO(JdbcSqliteDriver("jdbc:sqlite:" + dir.resolve("bc.db")))
        val loader = TableLoader(dao, null)
        val mod = "C1".repeat(144)
        // Visa takes contactless up to 0x2710 = 10000 cents; Mastercard (type 02) has contactless off.
        load(loader, "01", aid("01", "01", visa, ctlsTrnLim = "00002710"), aid("01", "02", master, appType = "02", ctlsMode = "0"),
            capk("01", "01", "A000000003", "09", "03", mod))
        load(loader, "02", aid("02", "01", visa), capk("02", "01", "A000000004", "05", "03", mod))
        table = TableController(dao)
    }

    /**
     * Runs one init, load and end session with the two-digit count framing and ignores the return
     * codes.
     */
    private fun load(loader: TableLoader, acq: String, vararg records: String) {
        loader.init(acq + TS)
        loader.load("%02d".format(records.size) + records.joinToString(""))
        loader.end()
    }

    /**
     * Lists the kept AIDs as acquirer plus record index, sorted, for example 0102; a null list
     * fails on the !!.
     */
    private fun kept() = table.applicationIdentifiers()!!.map { it.ACQ + it.RECIDX }.sorted()

    @Test
    fun `the timestamp is the acquirer's`() {
        // The stored timestamp of acquirer 01 matches, so the answer is true.
        assertTrue(table.compareTableTimestamp(TS, "01"))
        assertFalse(table.compareTableTimestamp("2401010001", "01"))
        // An acquirer with no tables gives false.
        assertFalse(table.compareTableTimestamp(TS, "03"))
    }

    @Test
    fun `prepare loads the acquirer's tables and the filter keeps type and listed records`() {
        table.prepare("01")
        assertEquals(listOf("0101", "0102"), kept())
        assertEquals(listOf("A000000003"), table.publicKeys()!!.map { it.RID })
        // Type 2 keeps only the Mastercard record, whose appType is 02; no extra records are
        // listed.
        table.filterApplicationIdentifiers(2, emptyMap())
        assertEquals(listOf("0102"), kept())

        // Acquirer "00" takes the tables of both acquirers, so two keys are loaded.
        table.prepare("00")
        assertEquals(2, table.publicKeys()!!.size)
        // Type 99 matches neither record type, so only the listed records stay: record 2 of
        // acquirer 1 and record 1 of acquirer 2, while record 5 does not exist.
        table.filterApplicationIdentifiers(99, mapOf(1 to setOf(2), 2 to setOf(1, 5)))
        assertEquals(listOf("0102", "0201"), kept())
    }

    @Test
    fun `contactless needs a kept AID with it on and a hex limit not below the amount`() {
        table.prepare("01")
        table.filterApplicationIdentifiers(99, emptyMap())
        // An amount equal to the limit is allowed, and one cent more is not.
        assertTrue(table.canEnableCless(10000))
        assertFalse(table.canEnableCless(10001))
        table.filterApplicationIdentifiers(2, emptyMap())
        // With only the contactless-off Mastercard kept, even an amount of 1 is refused.
        assertFalse(table.canEnableCless(1))
    }

    private companion object {
        const val TS = "2401010000"
    }
}
