/*
 * Runs TableLoader's init, load and end sequence against a fresh SQLite file in a temporary folder
 * and reads the results back through BCDatabaseDAO. setUp makes a new driver, DAO and loader for
 * each test, so no rows carry over. records frames TestRecords builders with a two-digit count,
 * and loadTable runs one whole session and returns its three return codes.
 */
package com.alnolix.lar.bc.database

import com.alnolix.lar.bc.TestRecords.aid
import com.alnolix.lar.bc.TestRecords.capk
import com.alnolix.lar.bc.TestRecords.revoked
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class TableLoaderTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var dao: BCDatabaseDAO
    private lateinit var loader: TableLoader

    private val visa = "A0000000031010"
    private val amex = "A00000002501"
    private val mod = "C1".repeat(144)

    @BeforeEach
    fun setUp() {
        // The database file lives under the JUnit temp folder, so each test starts with an empty
        // one.
        driver = JdbcSqliteDriver("jdbc:sqlite:" + dir.resolve("bc.db"))
        dao = BCDatabaseDAO(driver)
        loader = TableLoader(dao, null)
    }

    /**
     * A two-digit count followed by the records joined: two records give "02" plus both of them.
     */
    private fun records(vararg r: String) = "%02d".format(r.size) + r.joinToString("")

    private fun loadTable(acq: String, vararg r: String) =
        listOf(loader.init(acq + TS), loader.load(records(*r)), loader.end())

    @Test
    fun `a load stores its records and the timestamp`() {
        // "01123" is acquirer 01 with a three-character timestamp, which is refused with 11.
        assertEquals(11, loader.init("01123"))
        // After a refused init both load and end give 10, because no session is open.
        assertEquals(10, loader.load(records(aid("01", "01", visa))))
        assertEquals(10, loader.end())
        // A full timestamp that differs from the stored one gives 20, and the session still opens:
        // the load below gives 0.
        assertEquals(20, loader.init("01$TS"))
        // An AID record longer than 314 is cut, and the next record is read after its whole length.
        val long = aid("01", "02", amex).let { "318" + it.substring(3) + "XXXX" }
        val input = records(aid("01", "01", visa), long, capk("01", "01", "A000000003", "09", "03", mod),
            revoked("01", "01", "A000000003", "09", "123456"))
        // All four records in one batch are accepted with 0.
        assertEquals(0, loader.load(input))
        assertEquals(0, loader.end())
        // The revoked serial is checked in REVOKEDTMP directly through the driver.
        driver.executeQuery(null, "SELECT SERIAL FROM REVOKEDTMP", 0).use {
            it.next()
            assertEquals("123456", it.getString(0))
        }

        assertEquals(TS, loader.timestamp("01"))
        // Once stored, the same timestamp gives 0 instead of 20.
        assertEquals(0, loader.init("01$TS"))
        // The cut AMEX record is still stored, after the Visa one.
        assertEquals(listOf(visa, amex), dao.readAIDs("01").map { it.AID })
        val key = dao.readCAPKs("01").single()
        assertEquals(listOf("A000000003", "09", "03", mod), listOf(key.RID, key.CAPKIDX, key.EXP, key.MOD))
    }

    @Test
    fun `bad records are refused`() {
        loader.init("01$TS")
        val record = aid("01", "01", visa)
        // Dropping the last character makes the record too short, so it is refused with 11.
        assertEquals(11, loader.load(records(record).dropLast(1)))
        // A record whose first character is changed is refused.
        assertEquals(11, loader.load(records("X" + record.substring(1))))
        // G is not hex, so an AID starting with it is refused.
        assertEquals(11, loader.load(records(aid("01", "01", "G0000000031010"))))
        // end still gives 0 after refused loads, yet nothing is stored: acquirer "00" reads every
        // acquirer, as the last assertion of the replace test shows.
        assertEquals(0, loader.end())
        assertEquals(emptyList<Any>(), dao.readAIDs("00"))
    }

    @Test
    fun `a new load replaces only its acquirer's rows`() {
        loadTable("01", aid("01", "01", visa), capk("01", "01", "A000000003", "09", "03", mod))
        loadTable("02", aid("02", "01", visa))
        // The same timestamp as before makes all three steps of the reload return 0.
        assertEquals(listOf(0, 0, 0), loadTable("01", aid("01", "02", amex)))

        assertEquals(listOf(amex), dao.readAIDs("01").map { it.AID })
        // The earlier CAPK of acquirer 01 is gone even though the new load brought none.
        assertEquals(emptyList<Any>(), dao.readCAPKs("01"))
        assertEquals(listOf("02"), dao.readAIDs("02").map { it.ACQ })
        // Acquirer "00" reads the rows of every acquirer: one for 01 and one for 02.
        assertEquals(2, dao.readAIDs("00").size)
    }

    @Test
    fun `end gives 21 when storing fails and closes the session`() {
        loader.init("01$TS")
        loader.load(records(aid("01", "01", visa)))
        // Dropping the staging table makes the store step in end fail.
        driver.execute(null, "DROP TABLE AIDTMP", 0)
        assertEquals(21, loader.end())
        // After the failing end, load gives 10, so the session was closed.
        assertEquals(10, loader.load(records(aid("01", "01", visa))))
        // None of the staged rows reach acquirer 01.
        assertEquals(emptyList<Any>(), dao.readAIDs("01"))
    }

    private companion object {
        const val TS = "2401010000"
    }
}
