// Stand-in for the card reader (the reader SDK's device manager): a plain simulated reader with no EMV
// kernel. Each call answers its handler at once with its Command and ResponseCode, as the reader does,
// except a transaction start, which waits for a card (presentCard). It keeps what it was configured with
// and answers a card's data for the data object lists (DOL) it was given.
package com.alnolix.lar.bc.kmp

import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.bc.rua.ReaderVersionInfoMultiplatform
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.bc.rua.ResponseType
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class DeviceManagerMultiplatform {
    /** What readVersion answers. */
    var version = ReaderVersionInfoMultiplatform("SIM-A", 3, 12)

    /** What readCapabilities answers; characters 14-15 hold the owner-lock byte. */
    var capabilities = "E0F0C8F000B0A00F"

    var serialNumber = "SIMA0001"

    /** Commands that this reader answers with an error. */
    val failing = mutableSetOf<Command>()

    /** The PIN the cardholder types when the card asks for online PIN. */
    var pin = "1234"

    /** Every command answered, in order. */
    val commands = mutableListOf<Command>()

    /** The parameters of the last sendCommand of each command; a start drops the earlier ones. */
    val received = mutableMapOf<Command, Map<Parameter, Any>>()

    var aids = setOf<ApplicationIdentifier>()
        private set
    var contactlessAids = setOf<ApplicationIdentifier>()
        private set
    var publicKeys = listOf<PublicKey>()
        private set
    var amountDOL = listOf<Parameter>()
        private set
    var onlineDOL = listOf<Parameter>()
        private set
    var responseDOL = listOf<Parameter>()
        private set
    var contactlessOnlineDOL = listOf<Parameter>()
        private set
    var contactlessResponseDOL = listOf<Parameter>()
        private set

    /** Working keys loaded, by key locator. */
    var workingKeys = mapOf<String, String>()
        private set

    /** The online PINs entered under a DUKPT key; the KSN of the last one is this count in 20 hex digits. */
    var pinEntries = 0
        private set

    private var card: Map<Parameter, Any>? = null
    private var waiting: DeviceResponseHandler? = null

    /**
     * Presents a card: its CardType, the ResponseType its read gives (CONTACT_AMOUNT_DOL, a CONTACTLESS_..._DOL
     * or MAGNETIC_CARD_DATA), its data as hex text by Parameter (ApplicationIdentifier, PAN, Track2EquivalentData,
     * ...; label, cardholder name and preferred name as text; CryptogramInformationData: its first cryptogram, 80
     * when missing; CVMOUTresult with bit 04: it asks for online PIN) and, for a multi-application card,
     * ListOfApplicationIdentifiers. A waiting start reads it now.
     */
    @Synchronized
    fun presentCard(card: Map<Parameter, Any>) {
        this.card = card
        waiting?.let {
            waiting = null
            start(it, null)
        }
    }

    @Synchronized
    fun removeCard() {
        card = null
    }

    /** Answers a start that waits for a card with the cancel error. */
    @Synchronized
    fun cancelLastCommand() {
        waiting?.let {
            waiting = null
            fail(it, Command.EMVStartTransaction, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand)
        }
    }

    fun readVersion(handler: DeviceResponseHandler) {
        answer(handler, Command.ReadVersion, mapOf(Parameter.ReaderVersionInfo to version))
    }

    fun readCapabilities(handler: DeviceResponseHandler) {
        answer(handler, Command.ReadCapabilities, mapOf(
            Parameter.TerminalCapabilities to capabilities,
            Parameter.InterfaceDeviceSerialNumber to serialNumber))
    }

    fun setUserInterfaceOptions(handler: DeviceResponseHandler) = answer(handler, Command.ConfigureUserInterfaceOptions)

    fun configureContactlessTransactionOptions(handler: DeviceResponseHandler) =
        answer(handler, Command.ConfigureContactlessTransaction)

    fun clearAIDSList(handler: DeviceResponseHandler) {
        aids = emptySet()
        contactlessAids = emptySet()
        answer(handler, Command.ClearAIDsList)
    }

    fun submitAIDWithTLVDataList(list: Set<ApplicationIdentifier>, handler: DeviceResponseHandler) {
        aids = aids + list
        answer(handler, Command.SubmitAIDsWithTLVDataList)
    }

    fun submitContactlessAIDList(list: Set<ApplicationIdentifier>, handler: DeviceResponseHandler) {
        contactlessAids = contactlessAids + list
        answer(handler, Command.SubmitContactlessAIDsList)
    }

    fun clearPublicKeys(handler: DeviceResponseHandler) {
        publicKeys = emptyList()
        answer(handler, Command.ClearPublicKeys)
    }

    fun submitPublicKey(key: PublicKey, handler: DeviceResponseHandler) {
        publicKeys = publicKeys + key
        answer(handler, Command.SubmitPublicKey)
    }

    fun setAmountDOL(dol: List<Parameter>, handler: DeviceResponseHandler) {
        amountDOL = dol.toList()
        answer(handler, Command.ConfigureAmountDOLData)
    }

    fun setOnlineDOL(dol: List<Parameter>, handler: DeviceResponseHandler) {
        onlineDOL = dol.toList()
        answer(handler, Command.ConfigureOnlineDOLData)
    }

    fun setResponseDOL(dol: List<Parameter>, handler: DeviceResponseHandler) {
        responseDOL = dol.toList()
        answer(handler, Command.ConfigureResponseDOLData)
    }

    fun setContactlessOnlineDOL(dol: List<Parameter>, handler: DeviceResponseHandler) {
        contactlessOnlineDOL = dol.toList()
        answer(handler, Command.ConfigureContactlessOnlineDOLData)
    }

    fun setContactlessResponseDOL(dol: List<Parameter>, handler: DeviceResponseHandler) {
        contactlessResponseDOL = dol.toList()
        answer(handler, Command.ConfigureContactlessResponseDOLData)
    }

    /**
     * Answers a CRC32 (8 hex digits) of the configuration kept: the same configuration, the same checksum. The online
     * and response DOLs, set anew for each card, are left out.
     */
    fun getFirmwareChecksumInfo(handler: DeviceResponseHandler) {
        val config = listOf(aids.map { "$it" }.sorted(), contactlessAids.map { "$it" }.sorted(), publicKeys, amountDOL,
            contactlessOnlineDOL, contactlessResponseDOL)
        val crc = CRC32().apply { update(config.toString().toByteArray()) }
        answer(handler, Command.GetFirmwareChecksumInfo, mapOf(Parameter.FirmwareChecksum to "%08X".format(crc.value)))
    }

    fun loadWorkingKey(keyLocator: String, workingKey: String, handler: DeviceResponseHandler) {
        workingKeys = workingKeys + (keyLocator to workingKey)
        answer(handler, Command.LoadWorkingKey)
    }

    @Synchronized
    fun sendCommand(parameters: Map<Parameter, Any>, handler: DeviceResponseHandler) {
        val command = parameters[Parameter.Command] as Command?
            ?: return handler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error,
                Parameter.ErrorCode to ErrorCode.InstructionNotSupportedByThisReader))
        if (command == Command.EMVStartTransaction) received.clear()
        received[command] = parameters
        if (card == null && command != Command.EMVStartTransaction && command != Command.EMVTransactionStop) {
            return fail(handler, command, ErrorCode.CardNotPresentOrNotFullyInserted)
        }
        when (command) {
            Command.EMVStartTransaction -> if (card == null) waiting = handler else start(handler, null)
            Command.EMVFinalApplicationSelection -> start(handler, "${parameters[Parameter.ApplicationIdentifier]}")
            Command.EMVTransactionData -> transactionData(handler, parameters)
            Command.EMVCompleteTransaction -> complete(handler, parameters)
            else -> {
                // EMVTransactionStop; it also drops a start that waits for a card
                waiting = null
                answer(handler, command)
            }
        }
    }

    /** Command FF 81 30 00 00, the tag list's length, the tags, 00: answers the TLVs of those tags it knows. */
    @Synchronized
    fun sendRawcommand(command: String, handler: DeviceResponseHandler) {
        val tags = if (command.startsWith("FF8130")) tags(command.substring(12, command.length - 2)) else emptyList()
        val known = known(emptyMap())
        val found = tags.mapNotNull { Parameter.getEnumByTag(it) }.filter { it in known }
        answer(handler, Command.RawCommand,
            mapOf(Parameter.RawResponse to found.joinToString("") { tlv(it.tag, "${known[it]}") }))
    }

    /** Reads the card for a start, or the application chosen from its list. */
    private fun start(handler: DeviceResponseHandler, chosen: String?) {
        val card = card!!
        val command = if (chosen == null) Command.EMVStartTransaction else Command.EMVFinalApplicationSelection
        val type = card[Parameter.ResponseType] as ResponseType
        if (chosen == null && card[Parameter.CardType] == CardType.ContactEMV) {
            handler.onProgress(ProgressMessage.CardInserted, "")
        }
        if (chosen != null) handler.onProgress(ProgressMessage.ApplicationSelectionCompleted, command.name)
        if (type == ResponseType.MAGNETIC_CARD_DATA) return answer(handler, command, card)
        val cless = card[Parameter.CardType] == CardType.ContactlessEMV
        val submitted = (if (cless) contactlessAids else aids).map { it.getAID() }
        val supported = { aid: String -> submitted.any { aid.startsWith(it) } }
        val mutual = (card[Parameter.ListOfApplicationIdentifiers] as List<*>?)
            ?.filter { supported(ApplicationIdentifier.getInstanceByRua(it!!).getAID()) }
        if (chosen == null && mutual != null) {
            return if (mutual.isEmpty()) fail(handler, command, ErrorCode.NoMutuallySupportedAIDs)
            else answer(handler, command, mapOf(Parameter.CardType to card[Parameter.CardType]!!,
                Parameter.ResponseType to ResponseType.LIST_OF_AIDS, Parameter.ListOfApplicationIdentifiers to mutual))
        }
        val aid = chosen ?: (card[Parameter.ApplicationIdentifier] ?: card[Parameter.DedicatedFileName]).toString()
        if (!supported(aid)) return fail(handler, command, ErrorCode.NoMutuallySupportedAIDs)
        val dol = when (type) {
            ResponseType.CONTACTLESS_ONLINE_DOL -> contactlessOnlineDOL
            ResponseType.CONTACTLESS_RESPONSE_DOL -> contactlessResponseDOL
            else -> amountDOL
        }
        answer(handler, command, values(dol, mapOf(Parameter.ApplicationIdentifier to aid)) +
            mapOf(Parameter.CardType to card[Parameter.CardType]!!, Parameter.ResponseType to type))
    }

    /** The first cryptogram: the card's, after the online PIN where the card asks for it. */
    private fun transactionData(handler: DeviceResponseHandler, parameters: Map<Parameter, Any>) {
        val card = card!!
        val result = outcome(card[Parameter.CryptogramInformationData]?.toString() ?: "80").toMutableMap()
        if (((card[Parameter.CVMOUTresult]?.toString() ?: "00").take(2).toInt(16) and 0x04) != 0) {
            handler.onProgress(ProgressMessage.FirstPinEntryPrompt, "")
            val key = workingKeys[parameters[Parameter.OnlinePINKeyLocator]]
            result[Parameter.OnlinePINBlock] = pinBlock(key, "${card[Parameter.PAN]}")
            // A key serial number (KSN) only for a DUKPT key: one with no working key loaded
            if (key == null) result[Parameter.OnlinePINSMID] = "%020X".format(++pinEntries)
        }
        val online = result[Parameter.TerminalDecisionafterGenerateAC] == "02"
        val type = if (online) ResponseType.CONTACT_ONLINE_DOL else ResponseType.CONTACT_RESPONSE_DOL
        answer(handler, Command.EMVTransactionData,
            values(onlineDOL, result) + result + (Parameter.ResponseType to type))
    }

    /** The second cryptogram: TC when the host approved ("00"), else AAC; a result for each issuer script. */
    private fun complete(handler: DeviceResponseHandler, parameters: Map<Parameter, Any>) {
        val approved = parameters[Parameter.ResultofOnlineProcess] == "01" &&
            parameters[Parameter.AuthorizationResponseCode] == "3030"
        val result = outcome(if (approved) "40" else "00").toMutableMap()
        // Issuer script templates 71 and 72: result 2 (done) and the script identifier (9F18) or zeros.
        val scripts = parameters.filterKeys { it.tag == "71" || it.tag == "72" }.values.map { "$it" }
        if (scripts.isNotEmpty()) {
            result[Parameter.IssuerScriptResults] =
                scripts.joinToString("") { "20" + if (it.startsWith("9F1804")) it.substring(6, 14) else "00000000" }
        }
        val dol = if (card!![Parameter.CardType] == CardType.ContactlessEMV) contactlessResponseDOL else responseDOL
        answer(handler, Command.EMVCompleteTransaction, values(dol, result) + result)
    }

    /** The cryptogram information and the terminal decision that follows: 01 TC (approve), 02 ARQC (online), 00 AAC. */
    private fun outcome(cid: String) = mapOf(Parameter.CryptogramInformationData to cid,
        Parameter.TerminalDecisionafterGenerateAC to when (cid.toInt(16) and 0xC0) {
            0x40 -> "01"
            0x80 -> "02"
            else -> "00"
        })

    /** What the reader knows: the card's data, the transaction's parameters, then [extra]. */
    private fun known(extra: Map<Parameter, Any>): Map<Parameter, Any> {
        val card = card.orEmpty()
        return card + outcome(card[Parameter.CryptogramInformationData]?.toString() ?: "80") +
            received.values.flatMap { it.entries }.associate { it.toPair() } + extra
    }

    /** The values of [dol] that the reader knows, with the tagged ones as TLV hex in EMVTLVData. */
    private fun values(dol: List<Parameter>, extra: Map<Parameter, Any>): Map<Parameter, Any> {
        val known = known(extra)
        val values = dol.filter { it in known }.associateWith { known.getValue(it) }
        val tlvs = values.filterKeys { it.tag.isNotEmpty() }.entries.joinToString("") { tlv(it.key.tag, "${it.value}") }
        return values + (Parameter.EMVTLVData to tlvs)
    }

    /** A TLV in hex; the text values (label, cardholder name, preferred name) are given as text and sent as bytes. */
    private fun tlv(tag: String, text: String): String {
        val value = if (tag in TEXT_TAGS) DataConverter.toHex(text) else text
        return (value.length / 2).let { tag + (if (it > 127) "81" else "") + "%02X".format(it) + value }
    }

    /** Splits hex text into EMV tags: a first byte ending in 1F goes on while the next byte has its top bit set. */
    private fun tags(hex: String): List<String> {
        val tags = mutableListOf<String>()
        var i = 0
        while (i < hex.length) {
            var end = i + 2
            if ((hex.substring(i, end).toInt(16) and 0x1F) == 0x1F) {
                do end += 2 while ((hex.substring(end - 2, end).toInt(16) and 0x80) != 0)
            }
            tags += hex.substring(i, end)
            i = end
        }
        return tags
    }

    /** ISO 9564 format 0 of the PIN and the PAN, TDES-encrypted under the key (zeros where none was loaded). */
    private fun pinBlock(key: String?, pan: String): String {
        val digits = pan.substringBefore('F').dropLast(1).takeLast(12).padStart(16, '0')
        val block = ("0" + pin.length.toString(16) + pin).padEnd(16, 'F').toULong(16) xor digits.toULong(16)
        val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
        val tdesKey = DataConverter.convertHexToByteArray((key ?: "0".repeat(32)).repeat(3).take(48))
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(tdesKey, "DESede"))
        return DataConverter.bytesToHex(cipher.doFinal(DataConverter.convertHexToByteArray(block.toString(16).padStart(16, '0'))))
    }

    private fun answer(handler: DeviceResponseHandler, command: Command, data: Map<Parameter, Any> = emptyMap()) {
        if (command in failing) return fail(handler, command, ErrorCode.CardReaderGeneralError)
        commands.add(command)
        handler.onResponse(mapOf(Parameter.Command to command, Parameter.ResponseCode to ResponseCode.Success) + data)
    }

    private fun fail(handler: DeviceResponseHandler, command: Command, error: ErrorCode) {
        commands.add(command)
        handler.onResponse(mapOf(Parameter.Command to command, Parameter.ResponseCode to ResponseCode.Error,
            Parameter.ErrorCode to error))
    }

    companion object {
        private val TEXT_TAGS = setOf("50", "5F20", "9F12")
        private val manager = DeviceManagerMultiplatform()

        /** The one reader. */
        @JvmStatic
        fun getManager() = manager
    }
}
