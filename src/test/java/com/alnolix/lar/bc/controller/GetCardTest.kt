/*
 * Drives the GCR command against the library and checks two things: what the reader was configured
 * with, and the fixed-width answer. Each test opens a session that loads the tables at ts,
 * presents a card on the reader, posts GetCard and takes the answer from the session's queue.
 * After each test, resetReader removes the card and empties the reader's command log and failing
 * set. The cases cover the answer layout, the shorter command list on a repeated read, the
 * application menu, expired tables with Resume, and the error results.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadSession
import com.alnolix.lar.bc.TestRecords
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseType
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.events.GetCard
import platform.com.ingenico.lar.bc.core.events.Resume

class GetCardTest {
    @TempDir
    lateinit var dir: File

    /**
     * The reader object the library talks to. Tests present cards on it, read the commands and
     * parameters it received, and mark commands that should fail.
     */
    private val reader = DeviceManagerMultiplatform.getManager()
    private val ts = "2026121701"
    private val visa = "A0000000031010"
    private val master = "A0000000041010"
    private val maestro = "A0000000043060"
    /**
     * A key in acquirer 01 for RID A000000003, index 92, with exponent 03 and a 176-byte modulus,
     * laid out as TestRecords.capk does.
     */
    private val capk = TestRecords.capk("01", "01", "A000000003", "92", "03", "AB".repeat(176))

    @AfterEach
    fun resetReader() {
        reader.removeCard()
        reader.commands.clear()
        reader.failing.clear()
    }

    /** GCR input: acquirer, application type, amount, date, time, timestamp, filter pairs, contactless flag. */
    private fun gcr(appType: String = "99", timestamp: String = ts, filter: String = "00", cless: String = "1") =
        "01" + appType + "000000001000" + "261217" + "103000" + timestamp + filter + cless

    /**
     * Entries in extra are added after the defaults, so they replace any default with the same
     * Parameter key.
     */
    private fun contactCard(aid: String = visa, vararg extra: Pair<Parameter, Any>) = mapOf(
        Parameter.CardType to CardType.ContactEMV, Parameter.ResponseType to ResponseType.CONTACT_AMOUNT_DOL,
        Parameter.ApplicationIdentifier to aid, Parameter.PAN to "4761739001010010",
        Parameter.Track2EquivalentData to "4761739001010010D25122011143804400F", Parameter.PANSequenceNumber to "01",
        Parameter.ApplicationLabel to "VISA CREDITO", Parameter.ServiceCode to "0201",
        Parameter.CardHolderName to "SILVA/JOAO", Parameter.ApplicationExpirationDate to "251231",
        Parameter.IssuerCountryCode to "0076") + extra

    /**
     * Loads the tables before returning, so each test starts with its AID and key records in
     * place. The three load results are not checked here.
     */
    private fun session(vararg records: String) = PinpadSession(dir).also { it.loadTables(ts, *records) }

    /**
     * Posts a GCR and returns its first output. If the read still waits for a card or a menu
     * choice, this blocks in next for up to 10 seconds.
     */
    private fun PinpadSession.getCard(input: String = gcr()): PinpadOutput {
        post(GetCard(input, out))
        return next()
    }

    /**
     * Upper-case hex of the text's UTF-8 bytes, which is how text fields appear inside the
     * expected TLV, so "R" gives 52.
     */
    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02X".format(it) }

    @Test
    fun `GCR reads a contact chip with the table's AID and key and answers its data`() {
        session(TestRecords.aid("01", "01", visa, "VISA CREDITO"), capk).use { pinpad ->
            reader.presentCard(contactCard())
            val answer = pinpad.getCard(gcr(filter = "010101"))
            // The TLV that the AID record's fields become, each item written as tag, one-byte
            // length and value. For example, 9F15025999 carries the record's 5999, and 9F1C08
            // carries the eight bytes of TERM0001.
            val tlv = "9F01060000000000" + "01" + "9F1A020076" + "5F2A020986" + "5F360102" + "9F160F" +
                hex("MERCHANT".padEnd(15)) + "9F15025999" + "9F1C08" + hex("TERM0001") + "9F3303E0F8C8" +
                "9F40056000F0A001" + "9F350122" + "9F5301" + hex("R") + "DF0305DC4000A800" + "DF04050010000000" +
                "DF0505DC4004F800" + "9F1B0400000000"
            // The AID is split after its first ten hex digits into A000000003 and 1010. The values
            // 008C and 0002 come from the record's 008C00020000 field.
            assertEquals(setOf(ApplicationIdentifier("A000000003", "1010", "008C", "0002", "00", "01", tlv)), reader.aids)
            assertEquals(listOf(visa), reader.contactlessAids.map { it.getAID() })
            val key = reader.publicKeys.single()
            assertEquals(listOf("A000000003", "92", "AB".repeat(176), "03"),
                listOf(key.rID, key.cAPublicKeyIndex, key.key, key.exponentOfPublicKey))
            assertTrue(reader.amountDOL.containsAll(listOf(Parameter.PAN, Parameter.Track2EquivalentData,
                Parameter.ApplicationLabel, Parameter.CardHolderName, Parameter.IssuerCountryCode)))
            assertTrue(reader.contactlessOnlineDOL.isNotEmpty() && reader.contactlessResponseDOL.isNotEmpty())
            // The start command carries the amount twice: as 12 digits and as binary hex, where
            // 1000 becomes 000003E8.
            val start = reader.received.getValue(Command.EMVStartTransaction)
            assertEquals(listOf("000000001000", "000003E8", "261217", "103000", "FFFFFFFF"),
                listOf(Parameter.AmountAuthorizedNumeric, Parameter.AmountAuthorizedBinary, Parameter.TransactionDate,
                    Parameter.TransactionTime, Parameter.OverallContactlessTransactionLimit).map { "${start[it]}".uppercase() })
            // This is the card's Track2EquivalentData with D turned into = and the trailing F
            // dropped. That leaves 34 characters, written as 34 and padded to 37.
            val track2 = "4761739001010010=25122011143804400"
            val expected = "03" + "0" + "01" + "01" + "01" + // card type, read status, app type, acquirer, record
                "00" + " ".repeat(76) + "${track2.length}" + track2.padEnd(37) + "000" + " ".repeat(104) +
                "16" + "4761739001010010".padEnd(19) + "01" + "VISA CREDITO".padEnd(16) + "201" +
                "SILVA/JOAO".padEnd(26) + "251231" + "00" + " ".repeat(19) + " ".repeat(8) + "076" + "000"
            assertEquals(PinpadOutput("GCR", expected, 0), answer)
            // The last message shown is the card-inserted progress message, mapped to its id by
            // Message.getId.
            assertEquals(Message.getId(ProgressMessage.CardInserted), pinpad.messages.last())
        }
    }

    @Test
    fun `GCR for an acquirer with no CA key still answers the card's data`() {
        session(TestRecords.aid("01", "01", visa)).use { pinpad ->
            reader.presentCard(contactCard())
            val answer = pinpad.getCard()
            assertEquals(listOf("GCR", "03", 0), listOf(answer.func, answer.output.take(2), answer.res))
            // No public key reached the reader, yet the transaction still started.
            assertTrue(reader.publicKeys.isEmpty() && Command.EMVStartTransaction in reader.commands)
        }
    }

    @Test
    fun `a second GCR with the reader's configuration kept sends only the short command list`() {
        session(TestRecords.aid("01", "01", visa), capk).use { pinpad ->
            reader.presentCard(contactCard())
            assertEquals(0, pinpad.getCard().res)
            // The first GCR of a session sends 13 commands. Clearing the log lets the next check
            // see only the second GCR's commands.
            assertEquals(13, reader.commands.size)
            reader.commands.clear()
            assertEquals(0, pinpad.getCard().res)
            // The second read sends the checksum query, resends the AIDs and DOLs, and starts, but
            // sends none of the first read's other commands.
            assertEquals(listOf(Command.GetFirmwareChecksumInfo, Command.ClearAIDsList, Command.SubmitAIDsWithTLVDataList,
                Command.SubmitContactlessAIDsList, Command.ConfigureAmountDOLData,
                Command.ConfigureContactlessOnlineDOLData, Command.ConfigureContactlessResponseDOLData,
                Command.EMVStartTransaction), reader.commands)
        }
    }

    @Test
    fun `a magnetic stripe answers card type 00 after the reader's stop`() {
        session(TestRecords.aid("01", "01", visa), capk).use { pinpad ->
            reader.presentCard(mapOf(Parameter.CardType to CardType.MagneticStripe,
                Parameter.ResponseType to ResponseType.MAGNETIC_CARD_DATA, Parameter.PAN to "4761739001010010",
                Parameter.Track2EquivalentData to "4761739001010010D2512201", Parameter.CardHolderName to "SILVA/JOAO"))
            val answer = pinpad.getCard()
            // For a stripe read the reader's transaction is stopped. The answer starts with card
            // type 00 and has blanks where chip fields would be.
            assertEquals(Command.EMVTransactionStop, reader.commands.last())
            // The first 126 characters end with the track 2, which is 24 characters long, written
            // as 24 and padded to 37.
            assertEquals("00" + "0" + "  " + "00" + "  " + "00" + " ".repeat(76) + "24" +
                "4761739001010010=2512201".padEnd(37), answer.output.take(126))
        }
    }

    @Test
    fun `several applications go through the menu, one matching AID is selected without it`() {
        session(TestRecords.aid("01", "01", master, "MASTER CREDITO"),
            TestRecords.aid("01", "02", maestro, "MAESTRO DEBITO", appType = "02"), capk).use { pinpad ->
            reader.presentCard(contactCard(master, Parameter.ListOfApplicationIdentifiers to listOf(
                mapOf(Parameter.ApplicationIdentifier to master, Parameter.ApplicationLabel to "MC"),
                mapOf(Parameter.ApplicationIdentifier to maestro, Parameter.ApplicationLabel to "MAESTRO"))))
            // Posted without next, because the GCR stays open until a menu choice arrives.
            pinpad.post(GetCard(gcr(), pinpad.out))
            // The table's labels as loaded (A16)
            assertEquals(listOf("MASTER CREDITO  ", "MAESTRO DEBITO  "), pinpad.menus.poll(10, TimeUnit.SECONDS))
            // Chooses index 1, the second item. The answer then shows application type 02 and
            // record 02 of acquirer 01.
            SelectAppHandler.onAppSelected(0, 1)
            assertEquals("03" + "0" + "02" + "01" + "02", pinpad.next().output.take(9))
            assertEquals(maestro, reader.received.getValue(Command.EMVFinalApplicationSelection)[Parameter.ApplicationIdentifier])
            assertTrue(5 in pinpad.messages)
            // A choice out of range
            pinpad.post(GetCard(gcr(), pinpad.out))
            pinpad.menus.poll(10, TimeUnit.SECONDS)
            // Index 2 lies past the two items, so the GCR answers 11 with no data.
            SelectAppHandler.onAppSelected(0, 2)
            assertEquals(PinpadOutput("GCR", 11), pinpad.next())
            // Application type 01 keeps one AID: no menu
            assertEquals("03" + "0" + "01" + "01" + "01", pinpad.getCard(gcr(appType = "01")).output.take(9))
            // Empty here because poll removed each earlier menu.
            assertTrue(pinpad.menus.isEmpty())
        }
    }

    @Test
    fun `an expired table answers 20, then resume after the load reads the card`() {
        // This session loads no tables, so its first GCR answers 20 and the read is left waiting
        // for Resume.
        PinpadSession(dir).use { pinpad ->
            assertEquals(PinpadOutput("GCR", 20), pinpad.getCard())
            pinpad.loadTables(ts, TestRecords.aid("01", "01", visa), capk)
            // Resume after the load restarts the read, which then waits for a card.
            pinpad.post(Resume())
            // The resumed read waits for the card: nothing expired now, so a second resume gives 10.
            pinpad.post(Resume())
            // This 10 belongs to the second Resume. The first resumed read is still waiting, and
            // it answers only after the card below is presented.
            assertEquals(PinpadOutput("GCR", 10), pinpad.next())
            reader.presentCard(contactCard())
            assertEquals("03" + "0" + "01" + "01" + "01", pinpad.next().output.take(9))
        }
    }

    @Test
    fun `GCR errors - input, running, unknown AID, reader error and callback result`() {
        session(TestRecords.aid("01", "01", visa), capk).use { pinpad ->
            assertEquals(PinpadOutput("GCR", 11), pinpad.getCard("0199"))
            // No card yet: the first GCR waits, a second one is refused.
            pinpad.post(GetCard(gcr(), pinpad.out))
            // The refused second GCR answers at once, ahead of the first one.
            assertEquals(PinpadOutput("GCR", 10), pinpad.getCard())
            reader.presentCard(mapOf(Parameter.CardType to CardType.ContactlessEMV,
                Parameter.ResponseType to ResponseType.CONTACTLESS_ONLINE_DOL, Parameter.ApplicationIdentifier to master))
            // The first GCR, still waiting, now answers 84 for a contactless read whose master AID
            // is not in the loaded tables.
            assertEquals(PinpadOutput("GCR", 84), pinpad.next())
            reader.presentCard(contactCard(master))
            // A contact card with the same unloaded AID answers 70.
            assertEquals(PinpadOutput("GCR", 70), pinpad.getCard())
            reader.presentCard(contactCard())
            reader.failing.add(Command.EMVStartTransaction)
            // When EMVStartTransaction fails on the reader, the GCR answers 62.
            assertEquals(PinpadOutput("GCR", 62), pinpad.getCard())
            // Cleared so that the last read can fail only through the callback.
            reader.failing.clear()
            pinpad.messageResult = 12
            // onShowMessage now returns 12, and the GCR answers that same value.
            assertEquals(PinpadOutput("GCR", 12), pinpad.getCard())
        }
    }
}
