package platform.com.ingenico.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO

/**
 * The tables of the card being read: prepare loads the acquirer's AIDs and CA public keys,
 * filterApplicationIdentifiers keeps the AIDs the GCR asks for.
 */
class TableController(private val dao: BCDatabaseDAO) {
    private var aids: List<AID>? = null
    private var capks: List<CAPK>? = null

    fun compareTableTimestamp(timestamp: String, acquirerId: String): Boolean =
        dao.getTimestamp(acquirerId) == timestamp

    /** Loads the acquirer's AIDs and CA public keys; "00" loads every acquirer's. */
    fun prepare(acquirerId: String) {
        aids = dao.readAIDs(acquirerId)
        capks = dao.readCAPKs(acquirerId)
    }

    /**
     * Keeps the AIDs of the application type (99: any) and, when the filter is not empty, only
     * the record indexes that it lists for their acquirer.
     */
    fun filterApplicationIdentifiers(type: Int, filter: Map<Int, Set<Int>>) {
        aids = aids?.filter {
            (type == 99 || it.APPTYPE?.toInt() == type) &&
                    (filter.isEmpty() || filter[it.ACQ?.toInt()]?.contains(it.RECIDX?.toInt()) == true)
        }
    }

    fun applicationIdentifiers(): List<AID>? = aids

    fun publicKeys(): List<CAPK>? = capks

    /**
     * Whether a kept AID takes the amount (in cents) contactless: its CTLSMODE is not "0" and the
     * amount is not above its CTLSTRNLIM, a binary amount written in hex as the reader takes it.
     */
    fun canEnableCless(amount: Long): Boolean =
        aids?.any { it.CTLSMODE != "0" && amount <= it.CTLSTRNLIM!!.toLong(16) } == true
}
