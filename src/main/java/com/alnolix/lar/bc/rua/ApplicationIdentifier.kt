package com.alnolix.lar.bc.rua

/**
 * An application (RID + PIX) as submitted to the reader or offered by a card. The version, flag,
 * limit and TLV values are hex text passed through to the reader.
 */
data class ApplicationIdentifier(
    val rID: String,
    val pIX: String,
    val minVersion: String,
    val maxVersion: String,
    val priorityIndex: String,
    val selectionFlag: String,
    val floorLimit: String,
    val cvmLimit: String,
    val transactionLimit: String,
    val terminalCapabilities: String?,
    val tlvData: String,
    val label: String = ""
) {
    /** The contact form: no contactless limits. */
    constructor(
        rID: String, pIX: String, minVersion: String, maxVersion: String,
        priorityIndex: String, selectionFlag: String, tlvData: String
    ) : this(rID, pIX, minVersion, maxVersion, priorityIndex, selectionFlag, "", "", "", null, tlvData)

    fun getAID(): String = rID + pIX

    fun getApplicationLabel(): String = label

    companion object {
        /**
         * An entry of the reader's ListOfApplicationIdentifiers: an ApplicationIdentifier, or a
         * map with Parameter.ApplicationIdentifier and Parameter.ApplicationLabel.
         */
        @JvmStatic
        fun getInstanceByRua(obj: Any): ApplicationIdentifier {
            if (obj is ApplicationIdentifier) return obj
            val map = obj as Map<*, *>
            val aid = map[Parameter.ApplicationIdentifier]?.toString() ?: ""
            val split = minOf(10, aid.length)
            return ApplicationIdentifier(aid.substring(0, split), aid.substring(split), "", "", "", "", "", "", "", null, "",
                map[Parameter.ApplicationLabel]?.toString() ?: "")
        }
    }
}
