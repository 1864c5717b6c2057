/*
 * Runs the library on a data folder with this object as its callbacks, and turns everything the
 * library reports into queues that a test can wait on. Each handler's results go through out into
 * outputs, and next takes them in the order they arrive. Messages, PIN prompts and menus go to
 * their own queues, and messageResult sets what a shown message answers. loadTables posts the
 * three table-load events in order and waits for their three results. close posts Close and waits
 * for the library's job to end, so a session belongs inside use.
 */
package com.alnolix.lar.bc

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.fail
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.core.events.Event
import platform.com.ingenico.lar.bc.core.events.TableLoadEnd
import platform.com.ingenico.lar.bc.core.events.TableLoadInit
import platform.com.ingenico.lar.bc.core.events.TableLoadRecords

/**
 * The library opened as an application opens it, on a data folder, collecting every output and prompt.
 */
open class PinpadSession(dir: File) : PinpadCallbacks, AutoCloseable {
    val outputs = LinkedBlockingQueue<PinpadOutput>()
    val out = PinpadOutputHandler { outputs.add(it) }
    val messages = LinkedBlockingQueue<Int>()
    val pinPrompts = LinkedBlockingQueue<Pair<Int, Long>>()
    val menus = LinkedBlockingQueue<List<String>>()
    var aborts = 0

    /** What onShowMessage answers. */
    var messageResult = 0
    /**
     * This runs after the queues, out and messageResult are set, because property initializers run
     * in declaration order and the library receives this object as its callbacks here.
     */
    val job = Pinpad.open(dir, this)

    override fun onShowMessage(id: Int, text: String?): Int {
        messages.add(id)
        return messageResult
    }

    override fun onShowPinEntry(id: Int, text: String, amount: Long): Int {
        pinPrompts.add(id to amount)
        return 0
    }

    /**
     * The menu is only recorded here. The tests answer it themselves through
     * SelectAppHandler.onAppSelected.
     */
    override fun onShowMenu(id: Int, title: String?, items: Array<String>, handler: SelectAppHandler) {
        menus.add(items.toList())
    }

    override fun onAbort() {
        aborts++
    }

    fun post(event: Event) = EventQueue.post(event)

    /**
     * Waits up to 10 seconds for the next output. If none arrives, fail throws, so the test ends
     * rather than going on with null.
     */
    fun next(): PinpadOutput = outputs.poll(10, TimeUnit.SECONDS) ?: fail("no output")

    /** Loads the records for acquirer 01 and answers the TLI, TLR and TLE results. */
    fun loadTables(timestamp: String, vararg records: String): List<Int> {
        post(TableLoadInit("01$timestamp", out))
        // The record count comes first as two digits, then the records joined with no separator.
        // Two records give "02" followed by both records.
        post(TableLoadRecords("%02d".format(records.size) + records.joinToString(""), out))
        post(TableLoadEnd(out))
        return List(3) { next().res }
    }

    override fun close() {
        post(Close())
        // withTimeout throws if the job has not ended within 10 seconds after Close.
        runBlocking { withTimeout(10_000) { job.join() } }
    }
}
