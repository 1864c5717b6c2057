package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler

/*
    Controls the card processing steps like sending commands, building commands, getting responses and treat them, to perform
    small steps that leads to the final goal: process the card for the payment
 */
class CardController : DeviceResponseHandler, CardStateMachine.CardStateMachineListener {
    companion object {
        private const val TAG = "CardController"
    }

    var tryCount: Int = 0
    private val manager = DeviceManagerMultiplatform.getManager()
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private lateinit var listOfAidsToBeSelected: ArrayList<String?>
    private var selectedIndex: Int = 0
    private var tagsToGet: StringBuilder? = StringBuilder()
    private var comHostStatusData: String? = null
    private var authResponseCodeData: String? = null
    private val state: CardStateMachine
    lateinit var encPinData: DataString
    lateinit var finalDecisionData: DataNumber
    private lateinit var fncOutIssuerScriptField: DynamicField
    private lateinit var fncOutTagsField: DynamicField
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var hasSignatureData: DataNumber
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var ksnData: DataString
    private lateinit var pinTryNumberData: DataNumber
    lateinit var transactionStatusData: DataNumber

    private lateinit var gocOutTagsField: DynamicField
    private lateinit var gocOutTagsSizeData: DataNumber

    private fun buildGoOnChipOutput(response: Map<Parameter, Any>, isGetCard: Boolean) {
        Logger.d(TAG, "buildGoOnChipOutput - begin")
        // Cryptogram "00" maps to status 1 and "40" to status 0. Under "80", or when no cryptogram
        // is present, the terminal decision "00" gives 1 and anything else, including a missing
        // decision, gives 2.
        var value = response[Parameter.CryptogramInformationData]?.toString() ?:""
        when (value) {
            "00" -> transactionStatusData.putString("1")
            "40" -> transactionStatusData.putString("0")
            "80" -> {
                value = response[Parameter.TerminalDecisionafterGenerateAC]?.toString() ?:""
                if (value=="00")
                    transactionStatusData.putString("1")
                else
                    transactionStatusData.putString("2")
            }
            else -> {
                // Without cryptogram information the terminal decision is used
                if (value.isBlank()) {
                    value = response[Parameter.TerminalDecisionafterGenerateAC]?.toString() ?:""
                    if (value=="00")
                        transactionStatusData.putString("1")
                    else
                        transactionStatusData.putString("2")
                } else
                    transactionStatusData.putString("2")
            }
        }

        var cvmOut = response[Parameter.CVMOUTresult]?.toString() ?:""
        Logger.d(TAG, "buildGoOnChipOutput - Parameter: " + Parameter.CVMOUTresult + " cvmOut: " + cvmOut)
        if (cvmOut.isNotEmpty()) {
            // An unconvertible value falls back to a single zero byte, so every flag below is
            // written as "0".
            val cvmOutByte = DataConverter.convertHexToByteArray(cvmOut) ?: ByteArray(1)
            if (isBitSet(cvmOutByte, 1))
                hasSignatureData.putString("1")
            else
                hasSignatureData.putString("0")
            if (isBitSet(cvmOutByte, 3))
                isPinOfflineData.putString("1")
            else
                isPinOfflineData.putString("0")

            // Clamped to one digit: any count above 9 is reported as 9.
            pinTryNumberData.putInt(if (tryCount>9) 9 else tryCount)
            if (isBitSet(cvmOutByte, 5))
                isPinBlockedData.putString("1")
            else
                isPinBlockedData.putString("0")
            if (isBitSet(cvmOutByte, 2))
                isPinOnlineData.putString("1")
            else
                isPinOnlineData.putString("0")
        }
        // The TLV output is skipped for the get-card path and only filled on a later call.
        if (!isGetCard)
            response[Parameter.EMVTLVData]?.toString()?.let {
                if (it.isNotEmpty()) {
                    val gocOutTags = filterTlvData(it)
                    // Size is in bytes, half the hex length, e.g. 246 hex characters give 123.
                    gocOutTagsSizeData.putString(
                        DataConverter.toFormattedStr(
                            '0', 3, gocOutTags.length / 2L
                        )
                    )
                    gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(gocOutTags))
                }
            }
        val encP = response[Parameter.OnlinePINBlock]?.toString() ?:""
        if (encP.isNotEmpty()) {
            encPinData.putString(encP)
        } else tagsToGet!!.append(Parameter.OnlinePINBlock.tag)
        val ksn = response[Parameter.OnlinePINSMID]?.toString() ?:""
        if (ksn.isNotEmpty()) ksnData.putString(ksn) else tagsToGet!!.append(Parameter.OnlinePINSMID.tag)
        Logger.d(TAG, "buildGoOnChipOutput - end")
    }

    /**
     * Only overwrites the PIN block, KSN and TLV output when the new response has them, and leaves
     * status and CVM flags as they are.
     */
    private fun rebuildGoOnChipOutput(response: Map<Parameter, Any>) {
        Logger.d(TAG, "rebuildGoOnChipOutput - begin")
        val encP = response[Parameter.OnlinePINBlock]?.toString() ?:""
        if (encP.isNotEmpty()) encPinData.putString(encP)
        val ksn = response[Parameter.OnlinePINSMID]?.toString() ?:""
        if (ksn.isNotEmpty())
            ksnData.putString(ksn)
        response[Parameter.EMVTLVData]?.toString()?.let {
            if (it.isNotEmpty()) {
                val gocOutTags = filterTlvData(it)
                gocOutTagsSizeData.putString(
                    DataConverter.toFormattedStr(
                        '0', 3, gocOutTags.length / 2L
                    )
                )
                gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(gocOutTags))
            }
        }

        Logger.d(TAG, "rebuildGoOnChipOutput - end")
    }

    private fun buildFinishOutput(response: Map<Parameter, Any>) {
        Logger.d(TAG, "buildFinishOutput - begin")
        // These casts throw if the response holds a non-String value for these keys.
        var crypInfData = response[Parameter.CryptogramInformationData] as String?
        var terminalDecision = response[Parameter.TerminalDecisionafterGenerateAC] as String?

        Logger.d(
            TAG,
            "buildFinishOutput: crypInfData "
                    + crypInfData
                    + ", terminalDecision "
                    + terminalDecision
                    + ", comHostStatusData "
                    + comHostStatusData
        )
        // Cryptogram "40" gives decision 0 whatever the host result was.
        if (crypInfData != null && crypInfData.isNotEmpty() && crypInfData == "40") finalDecisionData.putString("0")
        else if (comHostStatusData == "0") {
            // With host status "0", any authorization code outside "00", "01", "Y1", "Y2" and "Y3"
            // gives decision 2; a null code counts as outside.
            if (authResponseCodeData != "00" && authResponseCodeData != "01"
                && authResponseCodeData != "Y1" && authResponseCodeData != "Y2" && authResponseCodeData != "Y3") finalDecisionData.putString("2")
            else {
                if (terminalDecision=="01") finalDecisionData.putString("0")
                else finalDecisionData.putString("1")
            }
        } else {
            if (terminalDecision=="01") finalDecisionData.putString("0")
            else finalDecisionData.putString("1")
        }

        val fncOutTags = response[Parameter.EMVTLVData]?.toString() ?:""
        if (fncOutTags.isNotEmpty()) {
            val fncOutTagsS = filterTlvData(fncOutTags)
            fncOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, fncOutTagsS.length / 2L))
            fncOutTagsField.build().data.putBytes(DataConverter.toByteArray(fncOutTagsS))
        }
        val issuerScript = response[Parameter.IssuerScriptResults]?.toString() ?:""
        val s = if (issuerScript.isEmpty()) "" else issuerScript
        // The size is always written, as "00" when there is no script, e.g. 10 hex characters give
        // "05".
        issuerScriptSizeData.putString(
            DataConverter.toFormattedStr('0', 2, DataConverter.toByteArray(s).size.toLong()))
        fncOutIssuerScriptField.build().data.putBytes(DataConverter.toByteArray(s))

        Logger.d(TAG, "buildFinishOutput - end")
    }

    private fun parseTagsReceived(response: String): Map<Parameter, Any> {
        Logger.d(TAG, "parseTagsReceived - begin - $response")
        val tagMap = HashMap<Parameter, Any>()
        var currIndex = -1
        // Tags are searched in the order they were appended to tagsToGet, each search starting
        // after the previous match, so the response must list them in that same order; a negative
        // start index searches from the beginning.
        for (element in parseListOfEMVTags(tagsToGet.toString())) {
            val tagIndex = response.indexOf(element, currIndex)
            Logger.d(TAG, "tag: $element tagIndex: $tagIndex")
            if (tagIndex >= 0) {
                val tagLen = element.length
                // Only a one-byte length is read: the two hex digits after the tag give bytes,
                // doubled into hex characters, e.g. "05" gives 10 characters of value.
                val valLen = response.substring(tagIndex + tagLen, tagIndex + tagLen + 2)
                    .toInt(16) * 2
                val value = response.substring(
                    tagIndex + tagLen + 2,
                    tagIndex + tagLen + 2 + valLen
                )
                Logger.d(TAG, "tag: $element, length: $valLen, value: $value")
                currIndex = tagIndex + tagLen + 2 + valLen
                // A tag not known to Parameter throws here, as does a response too short for the
                // declared length in the substrings above.
                tagMap.put(Parameter.getEnumByTag(element)!!, value)
            }
        }

        Logger.d(TAG, "parseTagsReceived - end - $tagMap")
        return tagMap
    }

    fun onAppSelected(resultCode: Int, selected: Int) {
        Logger.d(TAG, "onAppSelected - $resultCode - $selected")
        val code =
        if (selected >= listOfLabelsToBeSelected.size) {
            Logger.e(TAG, "menuResult.setResult#[sel >= labels.length]")
            11
        } else {
            resultCode
        }
        if (code == 0) {
            val cmd = LinkedHashMap<Parameter, Any>()
            cmd[Parameter.Command] = Command.EMVFinalApplicationSelection
            // The chosen AID must not be null, or this throws before the command is sent.
            cmd[Parameter.ApplicationIdentifier] = listOfAidsToBeSelected[selected]!!
            // Recorded before sending so the response handler sees the selection.
            selectedIndex = selected
            manager.sendCommand(cmd, CardControllerHandler())
        } else {
            state.error(code)
        }
    }
}
