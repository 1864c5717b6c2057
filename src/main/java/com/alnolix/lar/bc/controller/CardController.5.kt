package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.PublicKey
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.core.PinpadState

class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
    companion object {
        private const val TAG = "CardController"
    }
    private var isClessEnabled = false
    private val manager: DeviceManagerMultiplatform
    private val state: CardStateMachine
    private val available: MutableList<Command>
    private val publicKeys: MutableList<PublicKey>
    private var runningCommand: Command? = null
    private lateinit var selectedAppId: AID
    private var tagsToGet: StringBuilder? = null
    private lateinit var requestedTags: Set<String>
    private lateinit var amount : String
    private lateinit var amountOtherData : String
    private lateinit var isInBlackListData : String
    private lateinit var riskManagementData : String
    private lateinit var goOnlineData : String
    private lateinit var terminalFloorLimitData : String
    private lateinit var targetPercentData : String
    private lateinit var thresholdValueData : String
    private lateinit var maximumTargetPercentageData : String
    private lateinit var comHostStatusData : String
    private lateinit var authResponseCodeData : String
    private lateinit var fncInIssuerScriptField : String
    private var changeParameters: Map<Parameter, Any>? = null
    private val amountDOL: MutableList<Parameter>
    private var onlineDOLList: MutableList<Parameter>
    private val contactlessOnlineDOLList: MutableList<Parameter>
    private val responseDOLList: MutableList<Parameter>
    private val contactlessResponseDOLList: MutableList<Parameter>
    private lateinit var pinpadController : PinpadController

    @VisibleForLibrary
    internal constructor(_manager: DeviceManagerMultiplatform) {
        Logger.i(TAG, "constructor")
        this.manager = _manager
        state = CardStateMachine(this, true)
        available = ArrayList<Command>()
        publicKeys = ArrayList<PublicKey>()
        amountDOL = ArrayList<Parameter>()
        onlineDOLList = ArrayList<Parameter>()
        contactlessOnlineDOLList = ArrayList<Parameter>()
        responseDOLList = ArrayList<Parameter>()
        contactlessResponseDOLList = ArrayList<Parameter>()
        Logger.d(TAG, "constructor - end")
    }

    private fun configureOnlineDOL(
        psTags: String?,
        psTagsOpt: String?
    ) {
        Logger.d(TAG, "configureOnlineDOL - Begin - psTags: $psTags psTagsOpt: $psTagsOpt")
        val allTags: MutableList<String> = ArrayList()
        if (psTags != null) {
            allTags.addAll(parseListOfEMVTags(psTags))
        }
        if (psTagsOpt != null) {
            allTags.addAll(parseListOfEMVTags(psTagsOpt))
        }
        // Contactless tags are filtered out of the contact online DOL. The contactless response
        // DOL below does not filter them.
        removeCLESSTags(allTags)
        // Replaced on every configure call, so requestedTags always reflects the most recent DOL
        // configured.
        requestedTags = HashSet(allTags)
        onlineDOLList.clear()
        // Requested tags keep their order, and unrecognised tags are skipped. Duplicates in the
        // input are not removed; only the mandatory entries below are deduplicated.
        for (t in allTags) {
            val p = Parameter.getEnumByTag(t)
            if (p != null) {
                onlineDOLList.add(p)
            }
        }
        // Mandatory fields are appended after the requested ones, each only if it was not already
        // requested.
        if (!onlineDOLList.contains(Parameter.PAN)) {
            onlineDOLList.add(Parameter.PAN)
        }
        if (!onlineDOLList.contains(Parameter.Track2EquivalentData)) {
            onlineDOLList.add(Parameter.Track2EquivalentData)
        }
        if (!onlineDOLList.contains(Parameter.OnlinePINBlock)) {
            onlineDOLList.add(Parameter.OnlinePINBlock)
        }
        if (!onlineDOLList.contains(Parameter.OnlinePINSMID)) {
            onlineDOLList.add(Parameter.OnlinePINSMID)
        }
        if (!onlineDOLList.contains(Parameter.CVMOUTresult)) {
            onlineDOLList.add(Parameter.CVMOUTresult)
        }
        if (!onlineDOLList.contains(Parameter.IssuerCodeTableIndex)) {
            onlineDOLList.add(Parameter.IssuerCodeTableIndex)
        }
        if (!onlineDOLList.contains(Parameter.ApplicationPreferredName)) {
            onlineDOLList.add(Parameter.ApplicationPreferredName)
        }
        if (!onlineDOLList.contains(Parameter.ApplicationLabel)) {
            onlineDOLList.add(Parameter.ApplicationLabel)
        }
        if (!onlineDOLList.contains(Parameter.KSN)) {
            onlineDOLList.add(Parameter.KSN)
        }
        if (!onlineDOLList.contains(Parameter.EncryptedTrack)) {
            onlineDOLList.add(Parameter.EncryptedTrack)
        }
        Logger.d(TAG, "configureOnlineDOL - End - onlineDOLList: $onlineDOLList")
    }

    private fun getEMVTransactionData(): Map<Parameter, Any> {
        Logger.d(TAG, "getEMVTransactionData - begin")
        val res = HashMap<Parameter, Any>()
        val aid = selectedAppId
        var cardIsInTheHotlist = "0"
        // A "0" is prepended to the blacklist flag. For example, "1" becomes "01".
        cardIsInTheHotlist += isInBlackListData

        var terminalFloorLimit = "00000000"
        var targetPercentage = "00"
        var thresholdValue = "00000000"
        var maximumTargetPercentage = "00"
        // Risk-management values are used only when riskManagementData contains "1". Otherwise all
        // four are sent as zeros.
        if (this.riskManagementData.contains("1")) {
            terminalFloorLimit = this.terminalFloorLimitData
            targetPercentage = this.targetPercentData
            thresholdValue = this.thresholdValueData
            maximumTargetPercentage = this.maximumTargetPercentageData
        }

        res[Parameter.Command] = Command.EMVTransactionData
        res[Parameter.AmountAuthorizedNumeric] = amount
        res[Parameter.AmountOtherNumeric] = amountOtherData
        res[Parameter.CardIsInTheHotlist] = cardIsInTheHotlist

        // This check comes after the risk-management block, so a forced online always zeroes the
        // floor limit, even when risk management supplied one.
        if (goOnlineData == "1") {
            terminalFloorLimit = "00000000"
        }
        res[Parameter.TerminalFloorLimit] = terminalFloorLimit
        res[Parameter.TargetPercentage] = targetPercentage
        res[Parameter.ThresholdValue] = thresholdValue
        res[Parameter.Maximumtargetpercentage] = maximumTargetPercentage
        // The selected AID must carry all three terminal action codes, or the !! throws here.
        res[Parameter.TerminalActionCodeDefault] = aid.TACDEF!!
        res[Parameter.TerminalActionCodeDenial] = aid.TACDEN!!
        res[Parameter.TerminalActionCodeOnline] = aid.TACONL!!
        Logger.d(TAG, "getEMVTransactionData - before change - map: $res")
        // Caller overrides can replace any entry set above, but not the two PIN entries set after
        // this loop.
        if (changeParameters != null && !changeParameters!!.isEmpty()) {
            for (p in changeParameters!!.keys) {
                val o = changeParameters!![p]
                if (o != null) {
                    res[p] = o
                }
            }
        }
        Logger.d(TAG, "getEMVTransactionData - after change - map: $res")
        // A null key locator is sent as an empty string.
        res[Parameter.OnlinePINKeyLocator] = pinpadController.keyLocator ?: ""
        res[Parameter.OnlinePINBlockFormat] = "00"
        Logger.d(TAG, "getEMVTransactionData - end - map: $res")
        return res
    }

    private fun configureResponseDOL(psTags: String?) {
        Logger.d(TAG, "configureResponseDOL - Begin - psTags: $psTags")
        val allTags: MutableList<String> = ArrayList()
        if (psTags != null) {
            allTags.addAll(parseListOfEMVTags(psTags))
        }
        removeCLESSTags(allTags)
        requestedTags = HashSet(allTags)
        responseDOLList.clear()
        for (t in allTags) {
            val p = Parameter.getEnumByTag(t)
            if (p != null) {
                responseDOLList.add(p)
            }
        }
        // PAN and the two outcome fields are always present in the response DOL, whatever the
        // caller asked for.
        if (!responseDOLList.contains(Parameter.PAN)) {
            responseDOLList.add(Parameter.PAN)
        }
        if (!responseDOLList.contains(Parameter.ResultofOnlineProcess)) {
            responseDOLList.add(Parameter.ResultofOnlineProcess)
        }
        if (!responseDOLList.contains(Parameter.TerminalDecisionafterGenerateAC)) {
            responseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
        }
        Logger.d(TAG, "configureResponseDOL - End - responseDOLList: $responseDOLList")
    }

    private fun reconfigClessResponseDOL(psTags: String?) {
        Logger.d(TAG, "reconfigClessResponseDOL - Begin - psTags: $psTags")
        val allTags: MutableList<String> = ArrayList()
        if (psTags != null) {
            allTags.addAll(parseListOfEMVTags(psTags))
        }
        requestedTags = HashSet(allTags)
        contactlessResponseDOLList.clear()
        for (t in allTags) {
            val p = Parameter.getEnumByTag(t)
            if (p != null) {
                contactlessResponseDOLList.add(p)
            }
        }
        if (!contactlessResponseDOLList.contains(Parameter.PAN)) {
            contactlessResponseDOLList.add(Parameter.PAN)
        }
        if (!contactlessResponseDOLList.contains(Parameter.ResultofOnlineProcess)) {
            contactlessResponseDOLList.add(Parameter.ResultofOnlineProcess)
        }
        if (!contactlessResponseDOLList.contains(Parameter.TerminalDecisionafterGenerateAC)) {
            contactlessResponseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
        }
        Logger.d(
            TAG,
            "reconfigClessResponseDOL - End - contactlessResponseDOLList: $contactlessResponseDOLList"
        )
    }

    private fun getEMVCompleteTransaction(): Map<Parameter, Any> {
        Logger.d(TAG, "getEMVCompleteTransaction - begin")
        val map = HashMap<Parameter, Any>()
        // Only host status "0" takes the issuer data path. Any other status sends result "02" with
        // response code "00" and leaves changeParameters untouched.
        if (comHostStatusData == "0") {
            map[Parameter.Command] = Command.EMVCompleteTransaction
            map[Parameter.ResultofOnlineProcess] = "01"
            map[Parameter.AuthorizationResponseCode] = authResponseCodeData
            var i: Int
            val s = fncInIssuerScriptField
            Logger.d(TAG, "getEMVCompleteTransaction: fncInIssuerScriptField = $s")
            // Walk the hex TLV list: tag (1 or 2 bytes), length (long form above 0x7F), value
            i = 0
            while (i < s.length) {
                var tag = lengthSubString(s, i, 2)
                i += 2
                if (tagHasTwoBytes(tag)) {
                    tag += lengthSubString(s, i, 2)
                    i += 2
                }
                var length = Integer.parseInt(lengthSubString(s, i, 2), 16)
                i += 2
                if (length > 127) {
                    length -= 128
                    var value = lengthSubString(s, i, 2 * length)
                    i += 2 * length
                    length = Integer.parseInt(value, 16)
                }
                val value = lengthSubString(s, i, 2 * length)
                i += 2 * length
                Logger.d(TAG, "getEMVCompleteTransaction: tag = $tag")
                // Tags with no matching Parameter are consumed but dropped. Values are stored as
                // the raw hex substring.
                val p = Parameter.getEnumByTag(tag)
                if (p != null) {
                    map[p] = value
                }
            }
            Logger.d(TAG, "getEMVCompleteTransaction - map: $map")
            // This runs after the TLV walk, so a response code found in the script field replaces
            // authResponseCodeData before the hex conversion.
            val value = map[Parameter.AuthorizationResponseCode]?.toString() ?: ""
            if (value.isNotEmpty()) {
                val formattedValue = DataConverter.toHex(value)
                map[Parameter.AuthorizationResponseCode] = formattedValue
            }
            Logger.d(TAG, "getEMVCompleteTransaction - before change - map: $map")
            // Overrides are applied after the hex conversion, so they go to the device exactly as
            // given.
            if (changeParameters != null && !changeParameters!!.isEmpty()) {
                for (p in changeParameters!!.keys) {
                    val o: Any? = changeParameters!![p]
                    if (o != null) {
                        map[p] = o
                    }
                }
            }
            Logger.d(TAG, "getEMVCompleteTransaction - after change - map: $map")
            // Overrides are cleared only on this branch. Until then, the same map also feeds
            // getEMVTransactionData.
            changeParameters = null
        } else {
            map[Parameter.Command] = Command.EMVCompleteTransaction
            map[Parameter.ResultofOnlineProcess] = "02"
            authResponseCodeData = "00"
            map[Parameter.AuthorizationResponseCode] = authResponseCodeData
        }
        return map
    }

    fun abort() {
        Logger.d(TAG, "abort - begin")
        // The state machine is aborted before the device command is cancelled, and the pinpad
        // executing state is cleared last.
        state.abort()
        manager.cancelLastCommand()
        PinpadState.clearExecutingState()
        Logger.d(TAG, "abort - end")
    }

    fun stop(handler: DeviceResponseHandler) {
        Logger.d(TAG, "stopEMV - begin")
        // This goes straight to the device with the caller's handler, outside the queue, so
        // runningCommand and available are not changed.
        val parameters = mutableMapOf<Parameter, Any>(Parameter.Command to Command.EMVTransactionStop)
        manager.sendCommand(parameters, handler)
        Logger.d(TAG, "stopEMV - end")
    }

    private val tagCommand: String
        private get() {

            // The block is prefixed with its byte count, which is the hex character count divided
            // by 2. For example, 8 hex chars give 4 bytes, so the command is "FF81300000" + the
            // formatted count + the tags + "00". An empty tag list produces an empty command.
            if (tagsToGet!!.isNotEmpty()) {
                var dataBlockLength = DataConverter.toFormattedStr(
                    '0', 2, (tagsToGet!!.length / 2).toLong(), 16
                )
                dataBlockLength += tagsToGet
                var cmd = "FF81300000"
                cmd += dataBlockLength
                cmd += "00"
                return cmd
            }
            return ""
        }

    private fun runNext() {
        /*
         * Take the next pending command; SubmitPublicKey stays queued while more than one key remains.
         */
        Logger.d(TAG, "runNext - begin: $available")
        runningCommand = next()
        Logger.d(TAG, "runNext - runningCommand = $runningCommand")
        if (runningCommand == null) {
            Logger.d(TAG, "runNext - end")
            return
        }
        // Cleared for any command that sends nothing to the device. No response will then come
        // back to trigger the next step, so runNext recurses straight to the following command.
        var callBackReceived = true
        try {
            when (runningCommand) {
                Command.ClearAIDsList -> manager.clearAIDSList(CardControllerHandler())
                Command.ClearPublicKeys -> manager.clearPublicKeys(CardControllerHandler())
                Command.SubmitAIDsWithTLVDataList -> manager.submitAIDWithTLVDataList(
                    configureAIDList(false),
                    CardControllerHandler()
                )
                Command.SubmitContactlessAIDsList -> {
                    var ok = false
                    // With contactless disabled, or no contactless AIDs configured, the command is
                    // skipped rather than sending an empty list.
                    if (isClessEnabled) {
                        val aids = configureAIDList(true)
                        if (aids.isNotEmpty()) {
                            manager.submitContactlessAIDList(aids, CardControllerHandler())
                            ok = true
                        }
                    }
                    callBackReceived = ok
                }
                // Keys are taken from the end of the list, so they reach the device in reverse
                // order of insertion. An empty list sends nothing, yet callBackReceived stays
                // true.
                Command.SubmitPublicKey -> if (publicKeys.size > 0) {
                    val pk = publicKeys.removeAt(publicKeys.size - 1)
                    Logger.d(TAG, "runNext - pk.getFormattedString: " + pk.formattedString)
                    Logger.d(TAG, "runNext - pk.getCAPublicKeyIndex: " + pk.cAPublicKeyIndex)
                    Logger.d(TAG, "runNext - pk.getChecksum: " + pk.checksum)
                    Logger.d(TAG, "runNext - pk.getExponentOfPublicKey: " + pk.exponentOfPublicKey)
                    Logger.d(TAG, "runNext - pk.getKey: " + pk.key)
                    Logger.d(TAG, "runNext - pk.getRID: " + pk.rID)
                    manager.submitPublicKey(pk, CardControllerHandler())
                }
                Command.ConfigureAmountDOLData -> manager.setAmountDOL(
                    amountDOL,
                    CardControllerHandler()
                )
                Command.RawCommand -> {
                    Logger.d(TAG, "Calling rawCommand to get tags: $tagsToGet")
                    // tagsToGet must be set before RawCommand is queued, because the getter
                    // dereferences it with !!.
                    manager.sendRawcommand(tagCommand, CardControllerHandler())
                }
                Command.ConfigureUserInterfaceOptions -> manager.setUserInterfaceOptions(
                    CardControllerHandler()
                )
                Command.ConfigureContactlessOnlineDOLData -> if (isClessEnabled) {
                    manager.setContactlessOnlineDOL(
                        contactlessOnlineDOLList, CardControllerHandler()
                    )
                } else {
                    callBackReceived = false
                }
                Command.ConfigureContactlessResponseDOLData -> if (isClessEnabled) {
                    // Sent as a copy, unlike the contact DOL lists, which are passed as the live
                    // lists.
                    manager.setContactlessResponseDOL(
                        contactlessResponseDOLList.toList(), CardControllerHandler()
                    )
                } else {
                    callBackReceived = false
                }
                Command.ConfigureContactlessTransaction -> if (isClessEnabled) {
                    manager.configureContactlessTransactionOptions(CardControllerHandler())
                } else {
                    callBackReceived = false
                }
                Command.GetFirmwareChecksumInfo -> manager.getFirmwareChecksumInfo(
                    CardControllerHandler()
                )
                Command.EMVStartTransaction -> {
                    manager.sendCommand(configureTransaction(), CardControllerHandler())
                }
                Command.EMVTransactionStop -> {
                    val parameters = mutableMapOf<Parameter, Any>(Parameter.Command to Command.EMVTransactionStop)
                    manager.sendCommand(parameters, CardControllerHandler())
                }
                Command.ConfigureOnlineDOLData -> manager.setOnlineDOL(
                    onlineDOLList,
                    CardControllerHandler()
                )
                Command.ConfigureResponseDOLData -> manager.setResponseDOL(
                    responseDOLList,
                    CardControllerHandler()
                )
                Command.EMVTransactionData -> manager.sendCommand(
                    getEMVTransactionData(),
                    CardControllerHandler()
                )
                Command.EMVCompleteTransaction -> manager.sendCommand(
                    getEMVCompleteTransaction(),
                    CardControllerHandler()
                )
                Command.SelectE2EKey -> manager.sendRawcommand(
                    "FF8430008432be516a093bcde757ebfbbd209f20a49a250e4aa3df44dfed0e3446d036f5a3e2d5169e211be66af83488d7bd781ff5544873609bc4f36a456298e822328b8ee505b1a481c63b48560c25f993409cd2a18f43fcbf46c8c5ddd72a5636d49c8472e89f34a65529dd1dcf626a9213f0841e692c075660fbae5783c537ef1366acf901000100",
                    CardControllerHandler()
                )
                else -> callBackReceived = false
            }
        } catch (e: NumberFormatException) {
            Logger.e(TAG, "runNext - Error", e)
            state.error(40)
            callBackReceived = false
        }
        if (!callBackReceived) {
            runNext()
        }
        Logger.d(TAG, "runNext - end")
    }

    private fun next(): Command? {
        val current: Command?
        if (available.size > 0 && available[0] == Command.SubmitPublicKey && publicKeys.size > 1) {
            current = available[0]
        } else {
            current = if (available.size > 0) {
                available.removeAt(0)
            } else {
                null
            }
        }
        return current
    }
}
