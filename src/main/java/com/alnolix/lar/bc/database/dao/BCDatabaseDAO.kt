package com.alnolix.lar.bc.database.dao

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.database.BcLib.BCLibDBImpl
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import com.squareup.sqldelight.db.SqlDriver

/**
 * The acquirers' tables. A load writes its entries into the temporary tables AIDTMP, CAPKTMP and
 * REVOKEDTMP; writeTables() then replaces each loaded acquirer's AID and CAPK rows with them.
 */
class BCDatabaseDAO(private val driver: SqlDriver) {
    private val database = BCLibDBImpl(driver)

    fun createTables() {
        database.tAIDQueries.createTable()
        database.tCAPKQueries.createTable()
        // The temporary tables take the columns of AID and CAPK in their order, as copyTempTable's
        // SELECT * needs.
        driver.execute(null, "CREATE TABLE IF NOT EXISTS AIDTMP AS SELECT * FROM AID WHERE 0", 0)
        driver.execute(null, "CREATE TABLE IF NOT EXISTS CAPKTMP AS SELECT * FROM CAPK WHERE 0", 0)
        driver.execute(null, "CREATE TABLE IF NOT EXISTS REVOKEDTMP (ACQ TEXT, RECIDX TEXT, RID TEXT, " +
                "CAPKIDX TEXT, SERIAL TEXT)", 0)
        driver.execute(null, "CREATE TABLE IF NOT EXISTS TIMESTAMPS (ACQ TEXT PRIMARY KEY, TS TEXT)", 0)
    }

    fun getTimestamp(acquirerId: String): String? =
        driver.executeQuery(null, "SELECT TS FROM TIMESTAMPS WHERE ACQ = ?", 1) {
            bindString(1, acquirerId)
        }.use { if (it.next()) it.getString(0) else null }

    fun setTimestamp(acquirerId: String, timestamp: String) {
        driver.execute(null, "INSERT OR REPLACE INTO TIMESTAMPS (ACQ, TS) VALUES (?, ?)", 2) {
            bindString(1, acquirerId)
            bindString(2, timestamp)
        }
    }

    fun clearTemporary() {
        for (table in listOf("AIDTMP", "CAPKTMP", "REVOKEDTMP")) {
            driver.execute(null, "DELETE FROM $table", 0)
        }
    }

    fun writeAIDEntries(entries: List<Map<String, String>>) = insert("AIDTMP", entries)

    fun writePKEntries(entries: List<Map<String, String>>) = insert("CAPKTMP", entries)

    fun writeRevokedCertEntries(entries: List<Map<String, String>>) = insert("REVOKEDTMP", entries)

    // The column names are the record fields' ids; the values are bound.
    private fun insert(table: String, entries: List<Map<String, String>>) {
        for (entry in entries) {
            val columns = entry.keys.toList()
            driver.execute(null, "INSERT INTO $table (${columns.joinToString()}) " +
                    "VALUES (${columns.joinToString { "?" }})", columns.size) {
                columns.forEachIndexed { i, column -> bindString(i + 1, entry[column]) }
            }
        }
    }

    /**
     * For every acquirer in the temporary tables, replaces its AID and CAPK rows with the loaded
     * ones, all in one transaction.
     */
    fun writeTables() {
        database.tAIDQueries.transaction {
            val acquirers = driver.executeQuery(null,
                "SELECT ACQ FROM AIDTMP UNION SELECT ACQ FROM CAPKTMP", 0).use {
                generateSequence { if (it.next()) it.getString(0) else null }.toList()
            }
            for (acquirer in acquirers) {
                database.tAIDQueries.deleteEntry(acquirer)
                database.tCAPKQueries.deleteEntry(acquirer)
            }
            database.tAIDQueries.copyTempTable()
            database.tCAPKQueries.copyTempTable()
        }
    }

    /** The acquirer's AIDs, longest AID first; "00" gives every acquirer's. */
    fun readAIDs(acquirerId: String): List<AID> =
        if (acquirerId == "00") database.tAIDQueries.getAllEntries().executeAsList()
        else database.tAIDQueries.getEntries(acquirerId).executeAsList()

    /** The acquirer's CA public keys; "00" gives every acquirer's. */
    fun readCAPKs(acquirerId: String): List<CAPK> =
        if (acquirerId == "00") database.tCAPKQueries.getAllEntries().executeAsList()
        else database.tCAPKQueries.getEntries(acquirerId).executeAsList()

    fun close() {
        driver.close()
    }

    /**
     * The record layouts after the record type: "1" AID, "2" CA public key, anything else revoked
     * certificate. Field ids are the column names; reserved fields have none.
     */
    class FormatBuilder : com.alnolix.lar.larlib.format.FormatBuilder {
        override fun getFormat(selector: String): Format = Format(
            when (selector) {
                "1" -> listOf(
                    n(2, "ACQ"), n(2, "RECIDX"), sized(32, "AID"), n(2, "APPTYPE"), a(16, "DEFLABEL"),
                    n(2, "ICCSTD"), h(4, "APPVER1"), h(4, "APPVER2"), h(4, "APPVER3"), n(3, "TRMCNTRY"),
                    n(3, "TRMCURR"), n(1, "TRMCURREXP"), a(15, "MERCHID"), n(4, "MCC"), a(8, "TRMID"),
                    h(6, "TRMCAPAB"), h(10, "ADDTRMCP"), n(2, "TRMTYPE"), h(10, "TACDEF"), h(10, "TACDEN"),
                    h(10, "TACONL"), h(8, "FLRLIMIT"), a(1, "TCC"), n(1, "CTLSZEROAM"), n(1, "CTLSMODE"),
                    h(8, "CTLSTRNLIM"), h(8, "CTLSFLRLIM"), h(8, "CTLSCVMLIM"), h(4, "CTLSAPPVER"),
                    h(40, "TDOLDEF"), h(40, "DDOLDEF"), a(8, "ARCOFFLN"), n(1, "CTLSSELMODE"),
                    h(10, "CTLSTACDEF"), h(10, "CTLSTACDEN"), h(10, "CTLSTACONL")
                )
                "2" -> listOf(
                    n(2, "ACQ"), n(2, "RECIDX"), h(10, "RID"), h(2, "CAPKIDX"), reserved(2), sized(6, "EXP"),
                    sized(496, "MOD"), n(1, "CHKSTAT"), h(40, "CHCKSUM"), reserved(42)
                )
                else -> listOf(n(2, "ACQ"), n(2, "RECIDX"), h(10, "RID"), h(2, "CAPKIDX"), h(6, "SERIAL"))
            }
        )

        private fun n(size: Int, id: String): FormatField = FixedField.field(DataNumber.N(size), id)

        private fun a(size: Int, id: String): FormatField = FixedField.field(DataAlphaNumeric.A(size), id)

        private fun h(size: Int, id: String): FormatField = FixedField.field(DataHex.H(size), id)

        private fun reserved(size: Int): FormatField = FixedField.field(DataAlphaNumeric.A(size))

        private fun sized(size: Int, id: String): FormatField = SizedField.fieldWithSize(DataHex.H(size), '0', id)
    }
}
