/*
 * Loads acquirer tables in three calls that must come in order: init, then any number of load
 * calls, then end. init reads a 2-char acquirer id and a 10-char timestamp, raises the loading
 * flag and reports whether the stored timestamp differs. load parses a batch of length-prefixed
 * entries and splits them by register type into AID, PK and revoked-certificate lists, which it
 * writes through the DAO. end saves the pending timestamp, calls writeTables and always clears the
 * loading state through stop. The atomics carry this state from one call to the next, and load and
 * end return 10 if init has not run.
 */
package com.alnolix.lar.bc.database

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.log.Logger.d
import com.alnolix.lar.larlib.format.BuilderField
import com.alnolix.lar.larlib.format.ComposedField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.RepeatedFormat
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import kotlinx.atomicfu.atomic

internal class TableLoader(private val dao: BCDatabaseDAO, private val callbacks: PinpadCallbacks?) {
    /**
     * Set by init and cleared by stop; while it is false, load and end return 10 and do nothing
     * else.
     */
    private var mIsTableLoading = atomic(false)
    /**
     * Holds the timestamp from init until end saves it; stop resets it to null.
     */
    private var mTempTimestamp = atomic<String?>(null)
    private var mAcquirerId = atomic("")

    /**
     * The DAO is asked to create its tables at construction, so this happens before any loading
     * call.
     */
    init {
        d(TAG, "init")
        dao.createTables()
    }

    companion object {
        private const val TAG = "TableLoader"
    }

    /**
     * Compares with ==, so two equal strings match and so do two nulls; a null target never
     * matches a stored timestamp.
     */
    fun compareTableTimestamp(target: String?, acquirerId: String): Boolean {
        val timestamp = dao.getTimestamp(acquirerId)
        d(TAG, "compareTableTimestamp: target=$target - time stored=$timestamp")
        return target == timestamp
    }

    /**
     * Starts the table loading procedure.
     * @param input 2 char acquirerId + 10 char timestamp
     * @return 0 if the stored timestamp matches, 20 if the table has to be refreshed, 11 on invalid input
     */
    fun init(input: String): Int {
        d(TAG, "table.init: [$input]")
        val acquirerIdData = DataAlphaNumeric.A(2)
        val timestampData = DataAlphaNumeric.A(10)
        val format = Format(
            listOf(
                FixedField.field(acquirerIdData),
                FixedField.field(timestampData)
            )
        )

        // A malformed input returns 11 here, before any state or the DAO is touched.
        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "init (param problems): ", e)
            return 11
        }
        d(TAG, "init - $acquirerIdData - $timestampData")

        val loadedTimestamp = timestampData.string

        // State is set and clearTemporary is called whether the result is 0 or 20, so loading may
        // go ahead in both cases.
        mAcquirerId.value = acquirerIdData.string
        mIsTableLoading.value = true
        mTempTimestamp.value = timestampData.string

        // callbacks is optional; when it is null no message is shown.
        callbacks?.onShowMessage(13, null)

        dao.clearTemporary()

        return if (!compareTableTimestamp(loadedTimestamp, mAcquirerId.value)) {
            20
        } else 0
    }

    /**
     * May be called several times between init and end, because it never clears the loading flag.
     */
    fun load(input: String): Int {
        if (!mIsTableLoading.value) {
            return 10
        }
        d(TAG, "table.load: [$input]")

        var readData: String
        val completeString = StringBuilder()
        // Rebuilds the input into completeString, changing only the length of oversized type-1
        // entries; a bad number or an out-of-range substring returns 11.
        try {
            //Read amount of entries
            readData = input.substring(0, 2)
            val entryCount = readData.toInt()

            completeString.apply {
                append(readData)
            }
            d(TAG, readData)

            var index = 2
            var currentEntry = 1

            // The 3-digit length counts its own three chars, so the data is totalLength - 3 chars
            // long. With "045", 42 data chars follow and the next entry starts 42 chars after
            // dataStart.
            while (currentEntry <= entryCount) {
                val lengthField = input.substring(index, index + 3)
                val totalLength = lengthField.toInt()
                val dataStart = index + 3
                // entries flagged with 1 and longer than 314 chars are truncated to 314
                if (input.substring(dataStart, dataStart + 1).toInt() == 1 && totalLength > 314) {
                    completeString.apply {
                        append(314)
                    }
                    d(TAG, "314")
                    readData = input.substring(dataStart, dataStart + 311)
                    completeString.apply {
                        append(readData)
                    }
                    d(TAG, input.substring(dataStart, dataStart + 311))
                } else {
                    completeString.apply {
                        append(lengthField)
                    }
                    d(TAG, lengthField)
                    readData = input.substring(dataStart, dataStart + totalLength - 3)
                    completeString.apply {
                        append(readData)
                    }
                    d(TAG, input.substring(dataStart, dataStart + totalLength - 3))
                }
                index = dataStart + totalLength - 3
                currentEntry++
            }
        } catch (e: Exception) {
            Logger.e(TAG, "load - Invalid input ", e)
            return 11
        }
        // Mirrors the rebuilt layout: a 2-digit count, then repeated entries, each with a 3-digit
        // length and a body built by FormatBuilder from the one-char REG_TYPE.
        val composedFormat = RepeatedFormat(
            DataNumber.N(2),
            ComposedField(
                DataNumber.N(3),
                true,
                true,
                BuilderField(
                    BCDatabaseDAO.FormatBuilder(),
                    FixedField.field(DataAlphaNumeric.A(1), "REG_TYPE")
                )
            )
        )
        try {
            composedFormat.feed(completeString.toString())
        } catch (e: Exception) {
            Logger.e(TAG, "load (params problem) ", e)
            return 11
        }

        val readAIDs = mutableListOf<Map<String, String>>()
        val readRevokedCerts = mutableListOf<Map<String, String>>()
        val readPKs = mutableListOf<Map<String, String>>()

        callbacks?.onShowMessage(14, null)

        d(TAG, "found ${composedFormat.fields.size} entries")
        // Each entry's BuilderField is read as the REG_TYPE field at index 0 and the built Format
        // at index 1. Fields with an empty id are left out of the map.
        for (field in composedFormat.fields) {
            field as ComposedField
            val formatTable = field.fields[0] as BuilderField
            val document = formatTable.builderFields[0] as FixedField
            val regType: String = document.toString()
            val formatEntry = formatTable.builderFields[1] as Format

            val entry = mutableMapOf<String, String>()
            for (it in formatEntry.fields) {
                val id = it.id()
                val value = (it.data as DataString).string
                if (id.isNotEmpty()) {
                    entry[id] = value
                }
            }

            // Type "1" goes to AIDs and "2" to PKs. Any other type goes to revoked certificates.
            when (regType) {
                "1" -> {
                    readAIDs.add(entry.toMap())
                }
                "2" -> {
                    readPKs.add(entry.toMap())
                }
                else -> {
                    readRevokedCerts.add(entry.toMap())
                }
            }
        }
        d(TAG, "AID entries: ${readAIDs.size}")
        d(TAG, "PK entries: ${readPKs.size}")
        d(TAG, "Revoked entries: ${readRevokedCerts.size}")

        dao.writeAIDEntries(readAIDs)
        dao.writePKEntries(readPKs)
        dao.writeRevokedCertEntries(readRevokedCerts)

        return 0

    }


    /**
     * Ends the loading procedure
     * @return 0 if loading is stopped, 10 if loading procedure had not been started yet
     * or 21 if the tables could not be stored
     */
    fun end(): Int {
        d(TAG, "table.end")
        if (!mIsTableLoading.value) {
            return 10
        }

        var status = 0
        callbacks?.onShowMessage(0, null)

        // A failure to save, including a null pending timestamp hitting !!, gives 21. The finally
        // block still calls stop, so a second end returns 10.
        try {
            d(TAG, "Set new timestamp: ${mAcquirerId.value} - ${mTempTimestamp.value}")
            dao.setTimestamp(mAcquirerId.value, mTempTimestamp.value!!)
            dao.writeTables()
        } catch (e: Exception) {
            d(TAG, "end: $e")
            status = 21
        } finally {
            stop()
        }

        return status
    }

    /**
     * Resets the loading state and the pending timestamp
     */
    fun stop() {
        mIsTableLoading.value = false
        mTempTimestamp.value = null
    }

    /**
     * @return the timestamp stored in the database for the given acquirer
     */
    fun timestamp(acquirerId: String): String? {
        return dao.getTimestamp(acquirerId)
    }

}
