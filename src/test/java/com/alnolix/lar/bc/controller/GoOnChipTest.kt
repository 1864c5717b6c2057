/*
 * Runs whole transactions through GCR, GOC, FNC and CNG, checking both each result and what each
 * step gave the reader. A session loads one AID and its key. read presents a card and returns the
 * GCR answer, then goc and fnc post input built by the helpers of the same names and wait for one
 * output each. state posts a query event behind the pending work and reads the controller's card
 * state from inside. The cases are chip, stripe, contactless online and contactless offline reads,
 * plus calls out of turn, malformed input and abort.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadSession
import com.alnolix.lar.bc.TestRecords
import com.alnolix.lar.bc.controller.helper.CardStateMachine.CardStatus
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseType
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import platform.com.ingenico.lar.bc.core.events.Abort
import platform.com.ingenico.lar.bc.core.events.ChangeParameter
import platform.com.ingenico.lar.bc.core.events.Event
import platform.com.ingenico.lar.bc.core.events.FinishChip
import platform.com.ingenico.lar.bc.core.events.GetCard
import platform.com.ingenico.lar.bc.core.events.GoOnChip

class GoOnChipTest {
    @TempDir
    lateinit var dir: File

    private val reader = DeviceManagerMultiplatform.getManager()

    @AfterEach
    fun resetReader() {
        reader.removeCard()
        reader.commands.clear()
        reader.failing.clear()
    }

    private val aid = "A0000000031010"
    private val wk = "0123456789ABCDEFFEDCBA9876543210"
    private val pan = "4761739001010010FFFF"
    private val panTlv = "5A084761739001010010" // 5A cut at its F
    private val script = "710E9F180400000001" + "86051122334455"


    private fun card(cid: String = "80", cvm: String = "04", type: CardType = CardType.ContactEMV,
                     read: ResponseType = ResponseType.CONTACT_AMOUNT_DOL) = mapOf(
        Parameter.CardType to type, Parameter.ResponseType to read, Parameter.ApplicationIdentifier to aid,
        Parameter.DedicatedFileName to aid, Parameter.PAN to pan,
        Parameter.Track2EquivalentData to "4761739001010010D25122011234567800000F",
        Parameter.CardHolderName to "JOAO SILVA", Parameter.ApplicationLabel to "VISA CREDITO",
        Parameter.ApplicationExpirationDate to "251231", Parameter.IssuerCountryCode to "0076",
        Parameter.PANSequenceNumber to "01", Parameter.ServiceCode to "0201",
        Parameter.ApplicationCryptogram to "1122334455667788", Parameter.IssuerApplicationData to "06010A03A00000",
        Parameter.CryptogramInformationData to cid, Parameter.CVMOUTresult to cvm + "0000")

    /**
     * Keeps every card field except ApplicationIdentifier, with CVM result 00 and a contactless
     * online read.
     */
    private val clessCard = card(cvm = "00", type = CardType.ContactlessEMV, read = ResponseType.CONTACTLESS_ONLINE_DOL)
        .filterKeys { it != Parameter.ApplicationIdentifier }

    /**
     * Puts the byte count in front as three digits, so 9F269F275A gives 005.
     */
    private fun sized(hex: String) = "%03d".format(hex.length / 2) + hex

    /**
     * Fields in order: acquirer 01, application type 99, the amount, date and time, the table
     * timestamp, no filter, and the contactless flag.
     */
    private fun gcr(amount: String = "000000001000", cless: String = "1") =
        "0199" + amount + "260101120000" + "2026121701" + "00" + cless

    /**
     * Fields in order: the amount, the other amount 500, the blacklist flag, the online flag, a
     * fixed 1, the PIN mode and the key index. Then come the working key, the risk flag, the floor
     * limit 00001388, target percentage 10, threshold 00000BB8 and maximum target percentage 50.
     * Last come a fixed 000, then the requested and optional tags, each with its byte count.
     */
    private fun goc(amount: String = "000000001000", blacklist: String = "0", online: String = "0", mode: String = "1",
                    key: String = "02", risk: String = "1", tags: String = "9F269F275A", opt: String = "9F109F66") =
        amount + "000000000500" + blacklist + online + "1" + mode + key + wk + risk + "00001388" + "10" +
            "00000BB8" + "50" + "000" + sized(tags) + sized(opt)

    /**
     * Fields in order: host status, a fixed 0, the two-character response code, the issuer script
     * with its byte count, a fixed 000, then the tags to answer with their byte count.
     */
    private fun fnc(status: String = "0", code: String = "00", script: String = "", tags: String = "9F275A") =
        status + "0" + code + sized(script) + "000" + sized(tags)

    private fun session() = PinpadSession(dir).apply {
        loadTables("2026121701", TestRecords.aid("01", "01", aid, "VISA CREDITO"),
            TestRecords.capk("01", "01", "A000000003", "92", "03", "AB".repeat(176)))
    }

    /** Presents the card, posts the GCR and answers its result. */
    private fun PinpadSession.read(card: Map<Parameter, Any>, input: String = gcr()): PinpadOutput {
        reader.presentCard(card)
        post(GetCard(input, out))
        return next()
    }

    private fun PinpadSession.goc(input: String): PinpadOutput {
        post(GoOnChip(input, out))
        return next()
    }

    private fun PinpadSession.fnc(input: String): PinpadOutput {
        post(FinishChip(input, out))
        return next()
    }

    /** The card's state after the events queued now and those they queue at once (a query posted twice). */
    private fun PinpadSession.state(): CardStatus {
        val state = LinkedBlockingQueue<CardStatus>()
        post(object : Event {
            override fun handle(controller: MainController) = post(object : Event {
                override fun handle(controller: MainController) {
                    state.add(controller.card.cardState)
                }
            })
        })
        // The !! turns a missing answer after 10 seconds into a failure.
        return state.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * Map.getValue throws if the reader never received this command.
     */
    private fun sent(command: Command) = reader.received.getValue(command)

    @Test
    fun `GOC on a chip card sends the online DOL and transaction data and answers the ARQC, PIN and tags`() {
        session().use { pinpad ->
            assertEquals(0, pinpad.read(card()).res)
            // A chip read takes the GOC's amount
            val out = pinpad.goc(goc(amount = "000000001500", blacklist = "1"))
            // The requested tags (9F66 dropped), then the mandatory ones
            assertEquals(listOf(Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData, Parameter.PAN,
                Parameter.IssuerApplicationData, Parameter.Track2EquivalentData, Parameter.OnlinePINBlock,
                Parameter.OnlinePINSMID, Parameter.CVMOUTresult, Parameter.IssuerCodeTableIndex,
                Parameter.ApplicationPreferredName, Parameter.ApplicationLabel, Parameter.KSN, Parameter.EncryptedTrack),
                reader.onlineDOL)
            // The amounts and risk values come from the GOC input, and the three action codes come
            // from the AID record. Blacklist flag 1 is sent as 01, and key index 02 becomes
            // locator 00010003.
            val data = sent(Command.EMVTransactionData)
            assertEquals(listOf("000000001500", "000000000500", "01", "00001388", "10", "00000BB8", "50",
                "DC4000A800", "0010000000", "DC4004F800", "00010003"),
                listOf(Parameter.AmountAuthorizedNumeric, Parameter.AmountOtherNumeric, Parameter.CardIsInTheHotlist,
                    Parameter.TerminalFloorLimit, Parameter.TargetPercentage, Parameter.ThresholdValue,
                    Parameter.Maximumtargetpercentage, Parameter.TerminalActionCodeDefault,
                    Parameter.TerminalActionCodeDenial, Parameter.TerminalActionCodeOnline,
                    Parameter.OnlinePINKeyLocator).map { data[it] })
            // The GOC's working key is loaded under that same locator.
            assertEquals(wk, reader.workingKeys["00010003"])
            // The PIN prompt carries the GOC amount, so 000000001500 arrives as 1500, with prompt
            // id 15.
            assertEquals(15 to 1500L, pinpad.pinPrompts.poll())
            // The requested tags in DOL order, with 9F66 left out. The PAN's 5A comes from its
            // value cut at the padding.
            val tags = "9F26081122334455667788" + "9F270180" + panTlv + "9F100706010A03A00000"
            // Characters 6 to 21 hold the PIN block. It is only checked to be 16 hex digits that
            // are not all zeros.
            val pinBlock = out.output.substring(6, 22)
            assertTrue(pinBlock.matches(Regex("[0-9A-F]{16}")) && pinBlock != "0".repeat(16), pinBlock)
            // Decision 2, then 00001 and the PIN block. After that come 20 zeros where a DUKPT key
            // puts its KSN, then the tags with their byte count and a closing 000.
            assertEquals(PinpadOutput("GOC", "200001" + pinBlock + "0".repeat(20) + sized(tags) + "000", 0), out)
        }
    }

    @Test
    fun `GOC sends risk management values only when asked and a zero floor limit when forced online`() {
        session().use { pinpad ->
            val limits = listOf(Parameter.TerminalFloorLimit, Parameter.TargetPercentage, Parameter.ThresholdValue,
                Parameter.Maximumtargetpercentage)
            // With risk flag 0, zeros are sent for all four values. With online flag 1, the floor
            // limit is sent as zero while the other three keep the input values.
            for ((input, expected) in listOf(goc(risk = "0") to listOf("00000000", "00", "00000000", "00"),
                    goc(online = "1") to listOf("00000000", "10", "00000BB8", "50"))) {
                pinpad.read(card())
                assertEquals(0, pinpad.goc(input).res)
                assertEquals(expected, limits.map { sent(Command.EMVTransactionData)[it] })
            }
        }
    }

    @Test
    fun `GOC answers 0 and stops on a TC, 1 on an AAC, and a KSN under a DUKPT key`() {
        session().use { pinpad ->
            pinpad.read(card(cid = "40", cvm = "00"))
            // CID 40 with CVM 00 ends with decision 0 and the reader's stop, and no FNC is needed
            // to reach SUCCESS.
            assertEquals("0", pinpad.goc(goc()).output.take(1))
            assertEquals(CardStatus.SUCCESS, pinpad.state())
            assertEquals(Command.EMVTransactionStop, reader.commands.last())
            pinpad.read(card(cid = "00", cvm = "00"))
            // CID 00 gives decision 1.
            assertEquals("1", pinpad.goc(goc()).output.take(1))
            assertEquals(CardStatus.SUCCESS, pinpad.state())
            // Cleared so that the check on LoadWorkingKey sees only this read's commands.
            reader.commands.clear()
            pinpad.read(card())
            // Mode 3 with key 00 uses locator 00020001 and loads no working key. Characters 22 to
            // 41 then hold the reader's pinEntries value as 20 hex digits.
            val out = pinpad.goc(goc(mode = "3", key = "00")).output
            assertEquals("00020001", sent(Command.EMVTransactionData)[Parameter.OnlinePINKeyLocator])
            assertEquals("%020X".format(reader.pinEntries), out.substring(22, 42))
            assertTrue(Command.LoadWorkingKey !in reader.commands)
        }
    }

    @Test
    fun `GOC gives 10 out of turn, 11 on malformed input or another amount after a non-chip read`() {
        // The GOC below comes before any GCR, so it answers 10.
        session().use { pinpad ->
            assertEquals(PinpadOutput("GOC", 10), pinpad.goc(goc()))
            pinpad.read(card())
            // Ten characters are too short for GOC input.
            assertEquals(PinpadOutput("GOC", 11), pinpad.goc("0000000010"))
            pinpad.post(Abort()) // the refused GOC leaves its step running
            val mag = mapOf(Parameter.CardType to CardType.MagneticStripe, Parameter.ResponseType to
                ResponseType.MAGNETIC_CARD_DATA, Parameter.PAN to pan, Parameter.CardHolderName to "JOAO SILVA",
                Parameter.Track2EquivalentData to "4761739001010010D25122011234567800000F")
            assertEquals(0, pinpad.read(mag).res)
            // After a stripe read, a GOC amount other than the GCR's 000000001000 is refused with
            // 11.
            assertEquals(PinpadOutput("GOC", 11), pinpad.goc(goc(amount = "000000001001")))
            // CNG takes chip cards only
            pinpad.post(ChangeParameter("13000" + "9F1A020032", pinpad.out))
            assertEquals(PinpadOutput("CNG", 10), pinpad.next())
        }
    }

    @Test
    fun `FNC sends the host answer and issuer script and answers the TC, tags and script results`() {
        session().use { pinpad ->
            pinpad.read(card())
            pinpad.goc(goc())
            // On the way to the reader the script loses its first two bytes, 710E, which are its
            // tag and length. Response code 00 goes as its ASCII bytes, 3030.
            val out = pinpad.fnc(fnc(script = script))
            val completion = sent(Command.EMVCompleteTransaction)
            assertEquals(listOf("01", "3030", script.substring(4)), listOf(Parameter.ResultofOnlineProcess,
                Parameter.AuthorizationResponseCode, Parameter.IssuerScriptTemplate1).map { completion[it] })
            // Decision 0, the sized tags, then the script results with a two-digit byte count (05
            // for five bytes), and 000.
            assertEquals(PinpadOutput("FNC", "0" + sized("9F270140$panTlv") + "05" + "2000000001" + "000", 0), out)
        }
    }

    @Test
    fun `FNC answers 2 on a host refusal, 1 when the host failed, 10 out of turn and 11 on malformed input`() {
        session().use { pinpad ->
            for ((input, decision) in listOf(fnc(code = "05") to "2", fnc(status = "1") to "1")) {
                pinpad.read(card())
                pinpad.goc(goc())
                assertEquals(decision, pinpad.fnc(input).output.take(1))
            }
            // This checks the completion sent by the last round, the one where the host failed.
            assertEquals("02", sent(Command.EMVCompleteTransaction)[Parameter.ResultofOnlineProcess])
            pinpad.read(card())
            // An FNC right after a GCR, with no GOC between them, answers 10.
            assertEquals(PinpadOutput("FNC", 10), pinpad.fnc(fnc()))
            pinpad.goc(goc())
            // 0X is malformed FNC input, so it answers 11.
            assertEquals(PinpadOutput("FNC", 11), pinpad.fnc("0X"))
        }
    }

    @Test
    fun `CNG overrides reach the next transaction data and completion, malformed input gives 11`() {
        session().use { pinpad ->
            pinpad.read(card())
            // 1X is malformed CNG input.
            pinpad.post(ChangeParameter("1X", pinpad.out))
            assertEquals(PinpadOutput("CNG", 11), pinpad.next())
            // The first two digits count the characters that follow: 000 plus 9F1A020032 plus
            // 9F1B04000000FF is 27, just as 13 counts 000 and 9F1A020032 earlier.
            pinpad.post(ChangeParameter("27000" + "9F1A020032" + "9F1B04000000FF", pinpad.out))
            assertEquals(PinpadOutput("CNG", 0), pinpad.next())
            pinpad.goc(goc())
            val data = sent(Command.EMVTransactionData)
            // Both overrides replace the table values in EMVTransactionData, and the country code
            // also reaches the completion.
            assertEquals(listOf("0032", "000000FF"),
                listOf(data[Parameter.TerminalCountryCode], data[Parameter.TerminalFloorLimit]))
            pinpad.fnc(fnc())
            assertEquals("0032", sent(Command.EMVCompleteTransaction)[Parameter.TerminalCountryCode])
        }
    }

    @Test
    fun `abort during a GCR that waits for the card cancels the reader's start and a new GCR starts`() {
        session().use { pinpad ->
            synchronized(reader) { reader.received.clear() }
            pinpad.post(GetCard(gcr(), pinpad.out))
            val until = System.currentTimeMillis() + 10_000
            // Polls every 20 ms, failing after 10 seconds, until the start command reaches the
            // reader, so that the abort comes while the GCR is waiting for a card.
            while (synchronized(reader) { Command.EMVStartTransaction !in reader.received }) {
                assertTrue(System.currentTimeMillis() < until, "no start")
                Thread.sleep(20)
            }
            pinpad.post(Abort())
            // The abort leaves the state ABORT and calls onAbort once. Nothing is sent after the
            // start command, and a new read still answers 0.
            assertEquals(CardStatus.ABORT, pinpad.state())
            assertEquals(1, pinpad.aborts)
            assertEquals(Command.EMVStartTransaction, reader.commands.last())
            assertEquals(0, pinpad.read(card()).res)
        }
    }

    @Test
    fun `contactless online read gets the missing GCR tags raw, goes online through the raw command and finishes`() {
        session().use { pinpad ->
            val gcr = pinpad.read(clessCard).output
            // Card type 06; label, service code, name and country code came through the raw command
            assertTrue(gcr.startsWith("060010101") && "VISA CREDITO    201JOAO SILVA" in gcr &&
                gcr.endsWith("076000"), gcr)
            // The start, then one raw command that fetches the tags the read lacked.
            assertEquals(listOf(Command.EMVStartTransaction, Command.RawCommand), reader.commands.takeLast(2))
            // Only 9F26 and 9F27 are requested, with no optional tags.
            val out = pinpad.goc(goc(tags = "9F269F27", opt = ""))
            val tags = sized("9F260811223344556677889F270180")
            // Decision 2, then 41 zeros: the 5, 16 and 20 characters the contact flow fills after
            // its decision, followed by the sized tags and 000.
            assertEquals(PinpadOutput("GOC", "2" + "0".repeat(41) + tags + "000", 0), out)
            // The online step also goes through RawCommand.
            assertEquals(Command.RawCommand, reader.commands.last())
            // CID 40, then 00 script results and the final 000.
            assertEquals(PinpadOutput("FNC", "0" + sized("9F270140") + "00000", 0), pinpad.fnc(fnc(tags = "9F27")))
        }
    }

    @Test
    fun `contactless offline read ends its GOC with the reader's stop and success`() {
        session().use { pinpad ->
            pinpad.read(card(cid = "40", cvm = "00", type = CardType.ContactlessEMV,
                read = ResponseType.CONTACTLESS_RESPONSE_DOL))
            // A contactless offline read with CID 40 gives decision 0.
            assertEquals("0", pinpad.goc(goc(tags = "9F27", opt = "")).output.take(1))
            // A raw command and then the reader's stop.
            assertEquals(listOf(Command.RawCommand, Command.EMVTransactionStop), reader.commands.takeLast(2))
            assertEquals(CardStatus.SUCCESS, pinpad.state())
        }
    }

    @Test
    fun `no contactless AID reaches the reader with the flag off or an amount above the limit`() {
        session().use { pinpad ->
            pinpad.read(card())
            // Amount 1000 is within the record's default contactless limit of 00010000, so the one
            // AID is sent.
            assertEquals(1, reader.contactlessAids.size)
            // Contactless flag 0, or amount 70000 above that limit, leaves no contactless AID on
            // the reader.
            for (input in listOf(gcr(cless = "0"), gcr(amount = "000000070000"))) {
                pinpad.read(card(), input)
                assertEquals(0, reader.contactlessAids.size)
            }
        }
    }
}
