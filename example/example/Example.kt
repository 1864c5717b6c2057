package example

import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.TestRecords
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.core.events.GetInfo
import platform.com.ingenico.lar.bc.core.events.GetTimestamp
import platform.com.ingenico.lar.bc.core.events.TableLoadEnd
import platform.com.ingenico.lar.bc.core.events.TableLoadInit
import platform.com.ingenico.lar.bc.core.events.TableLoadRecords

/**
 * Opens the library on a temporary data folder against the simulated reader, loads the tables, asks
 * GIN and prints every result.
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
    // GIN answers after a second reader request: wait for it before closing.
    while (results.take().func != "GIN") {
    }
    EventQueue.post(Close())
    runBlocking { job.join() }
}
