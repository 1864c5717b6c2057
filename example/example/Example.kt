package example

import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.TestRecords
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseType
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.core.events.FinishChip
import platform.com.ingenico.lar.bc.core.events.GetCard
import platform.com.ingenico.lar.bc.core.events.GoOnChip
import platform.com.ingenico.lar.bc.core.events.GetInfo
import platform.com.ingenico.lar.bc.core.events.GetTimestamp
import platform.com.ingenico.lar.bc.core.events.TableLoadEnd
import platform.com.ingenico.lar.bc.core.events.TableLoadInit
import platform.com.ingenico.lar.bc.core.events.TableLoadRecords

/**
 * Opens the library on a temporary data folder against the simulated reader, loads the tables, asks
 * GIN, reads a contact chip card (GCR), goes on chip (GOC), finishes it (FNC) and prints every result.
 */
fun main() {
    val callbacks = object : PinpadCallbacks {
        override fun onShowMessage(id: Int, text: String?): Int {
            println("message $id ${text.orEmpty()}")
            return 0
        }

        override fun onShowPinEntry(id: Int, text: String, amount: Long): Int {
            println("PIN entry $id $text $amount")
            return 0
        }

        override fun onShowMenu(id: Int, title: String?, items: Array<String>, handler: SelectAppHandler) {
            println("menu $id ${items.toList()}: first chosen")
            handler.onAppSelected(0, 0)
        }

        override fun onAbort() = println("aborted")
    }
    val results = LinkedBlockingQueue<PinpadOutput>()
    val out = PinpadOutputHandler {
        println("${it.func} res=${it.res} [${it.output}]")
        results.add(it)
    }
    val job = Pinpad.open(Files.createTempDirectory("pinpad").toFile(), callbacks)

    val records = listOf(
        TestRecords.aid("01", "01", "A0000000031010", "VISA CREDITO"),
        TestRecords.capk("01", "01", "A000000003", "92", "03", "C3".repeat(176))
    )
    EventQueue.post(TableLoadInit("012026121701", out))
    EventQueue.post(TableLoadRecords("%02d".format(records.size) + records.joinToString(""), out))
    EventQueue.post(TableLoadEnd(out))
    EventQueue.post(GetTimestamp("01", out))
    EventQueue.post(GetInfo(out))
    // GIN answers after a second reader request: wait for it before going on.
    fun await(func: String) {
        while (results.take().func != func) {
        }
    }
    await("GIN")

    // A contact chip card that asks for online PIN and goes online (cryptogram information 80).
    DeviceManagerMultiplatform.getManager().presentCard(mapOf(
        Parameter.CardType to CardType.ContactEMV, Parameter.ResponseType to ResponseType.CONTACT_AMOUNT_DOL,
        Parameter.ApplicationIdentifier to "A0000000031010", Parameter.PAN to "4761739001010010",
        Parameter.Track2EquivalentData to "4761739001010010D2512201114380440F", Parameter.PANSequenceNumber to "01",
        Parameter.ApplicationLabel to "VISA CREDITO", Parameter.ServiceCode to "0201",
        Parameter.CardHolderName to "SILVA/JOAO", Parameter.ApplicationExpirationDate to "251231",
        Parameter.IssuerCountryCode to "0076", Parameter.ApplicationCryptogram to "1122334455667788",
        Parameter.CryptogramInformationData to "80", Parameter.CVMOUTresult to "040000"))
    // GCR: acquirer 01, any application type, 10.00, date, time, table timestamp, no filter, contactless on.
    EventQueue.post(GetCard("0199" + "000000001000" + "261217" + "103000" + "2026121701" + "00" + "1", out))
    await("GCR")
    // GOC: amount, cashback, not blacklisted, not forced online, PIN, DUKPT 3DES key 00, no working key,
    // risk management values, no issuer data, the tags wanted back.
    EventQueue.post(GoOnChip("000000001000" + "000000000000" + "0" + "0" + "1" + "3" + "00" + "0".repeat(32) +
        "1" + "00001388" + "10" + "00000BB8" + "50" + "000" + "005" + "9F269F275A" + "000", out))
    await("GOC")
    // FNC: host reached, approved ("00"), no issuer script, the tags wanted back.
    EventQueue.post(FinishChip("0" + "0" + "00" + "000" + "000" + "003" + "9F275A", out))
    await("FNC")
    EventQueue.post(Close())
    runBlocking { job.join() }
}
