package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter.Companion.convertHexToString
import com.alnolix.lar.bc.controller.helper.DataConverter.Companion.toFormattedStr
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

class CardController
    : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    companion object {
        private const val TAG = "CardController"
    }

    private var requestedTags: MutableSet<String>? = null
    private var tagsToGet: StringBuilder? = null
    private lateinit var panData: DataString
    private lateinit var track2Data: DataString
    private lateinit var cardholderNameData: DataString
    private lateinit var appLabelData: DataString
    private lateinit var appPANSeqNumberData: DataNumber
    private lateinit var expDateData: DataString
    private lateinit var issuerCountryCodeData: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var ksnData: DataString
    private lateinit var encPinData: DataString
    private lateinit var selectedAppTypeData: DataString
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private var lastResponseType: ResponseType? = null
    private var selectedAppId: AID? = null

    private fun rebuildGetCardOutput(data: Map<Parameter, Any>) {
        // Contact, Contactless, Magstripe
        // getAID
        Logger.d(TAG, "rebuildGetCardOutput: data = ${data.keys}")
        var aid = data[Parameter.ApplicationIdentifier]?.toString() ?: ""

        if (aid.isEmpty()) {
            aid = data[Parameter.DedicatedFileName]?.toString() ?: ""
        }

        Logger.d(TAG, "rebuildGetCardOutput: aid = $aid")
        val selectedApp = getSelectedApp(aid) {
            lastResponseType == ResponseType.CONTACT_AMOUNT_DOL
        }
        Logger.d(TAG, "rebuildGetCardOutput: selectedApp = $selectedApp")

        if (selectedApp != null) {
            selectedAppId = selectedApp
            selectedAppTypeData.putString(selectedApp.apptype!!)
            selectedTableRegIdData.putString(selectedApp.recidx!!)
            selectedAcquirerIdData.putString(selectedApp.acq!!)
        }

        // getIssuerCountryCode
        val issuerCountryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
        if (issuerCountryCode.isNotEmpty()) {
            val countryCode = issuerCountryCode.toInt()
            issuerCountryCodeData.putString(toFormattedStr('0', 3, countryCode))
        }

        // getAppPanSeqNumber
        val panSequence = data[Parameter.PANSequenceNumber]?.toString() ?: ""
        if (panSequence.isNotEmpty()) {
            appPANSeqNumberData.putString(panSequence)
        }

        // getAppLabel
        val appPrefName = data[Parameter.ApplicationPreferredName]?.toString() ?: ""
        val issuerCodeTableIndex = data[Parameter.IssuerCodeTableIndex]?.toString() ?: ""
        if (appPrefName.isNotEmpty() && issuerCodeTableIndex != "05") {
            appLabelData.putString(convertHexToString(appPrefName))
        } else {
            val appLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
            if (appLabel.isNotEmpty()) {
                appLabelData.putString(convertHexToString(appLabel))
            }
        }

        // getServiceCode
        val serviceCode = data[Parameter.ServiceCode]?.toString() ?: ""
        if (serviceCode.isNotEmpty()) {
            val code = serviceCode.substring(1)
            serviceCodeData.putString(code)
        }

        // getExpiryDate
        if (data.containsKey(Parameter.ApplicationExpirationDate)) {
            val expDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
            if (expDate.isNotEmpty()) {
                expDateData.putString(expDate)
            }
        }

        // getPAN secure
        var pan = ""
        Logger.d(TAG, "rebuildGetCardOutput: secure - $secure")
        if (secure) {
            val securePAN = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
            if (securePAN.isNotEmpty()) {
                pan = convertHexToString(securePAN)
                panData.putString(pan)
            }
        } else {
            // getPAN clear (Contact/Contactless)
            pan = data[Parameter.PAN]?.toString() ?: ""
            if (pan.isNotEmpty()) {
                if (pan.length > 19) {
                    pan = pan.substring(0, 19)
                }
                val f = pan.indexOf("F")
                if (f >= 0) {
                    pan = pan.substring(0, f)
                }
                panData.putString(pan)
            }
        }

        // getTrack
        val track2 = data[Parameter.Track2EquivalentData]?.toString() ?: ""
        if (track2.isNotEmpty()) {
            if (pan.isNotEmpty()) {
                val separatorPosition = track2.indexOf('D')
                val endsWithF = track2.endsWith('F', true)
                val i = track2.length - if (endsWithF) 1 else 0 // If track2 ends with F then discard
                val values = track2.substring(separatorPosition + 1, i)
                var _track2 = "$pan=$values"
                val charLimit = if (secure) 40 else 37
                if (_track2.length > charLimit) {
                    _track2 = _track2.substring(0, charLimit)
                }
                track2Data.putString(_track2)
            } else {
                val separatorPosition = track2.indexOf('D')
                val maskedPAN = track2.substring(0, separatorPosition)
                panData.putString(maskedPAN)
                val regex = Regex("D")
                var _track2 = regex.replaceFirst(track2, "=")
                val charLimit = if (secure) 40 else 37
                if (_track2.length > charLimit) {
                    _track2 = _track2.substring(0, charLimit)
                }
                track2Data.putString(_track2)
            }
        }

        // getCardHolderName
        val chName = data[Parameter.CardHolderName]?.toString() ?: ""
        if (chName.isNotEmpty()) {
            cardholderNameData.putString(convertHexToString(chName))
        }

        // getPinBlock
        val pinBlock = data[Parameter.OnlinePINBlock]?.toString() ?: ""
        if (pinBlock.isNotEmpty()) {
            encPinData.putString(pinBlock)
        }

        // getKsn
        val ksn = data[Parameter.OnlinePINSMID]?.toString() ?: ""
        if (ksn.isNotEmpty()) {
            ksnData.putString(ksn)
        }
    }

    private fun isBitSet(arr: ByteArray, bit: Int): Boolean {
        val onebyte = arr[bit / 8].toInt()
        return onebyte shr bit % 8 and 1 == 1
    }

    // EMVProcessing
    private fun filterTlvData(tlvData: String): String {
        val result = StringBuilder()

        val tagRemains = requestedTags?.toMutableSet()
        var need09 = false
        var prefName = ""
        var prefNameTLV = ""
        var index = 0
        while (index < tlvData.length) {

            val tag = StringBuilder()
            var TVL = ""
            var tl = ""
            var fllName = ""
            var TL = ""
            var twobyte = ""
            var classTag = ""
            tag.append(tlvData[index])
            index++
            tag.append(tlvData[index])
            index++
            twobyte = tag.toString()

            val byte = twobyte.toInt(16)
            val classTagmask = 0x1F
            if (byte and classTagmask == 0x1F) {
                do {
                    classTag = tlvData[index].toString()
                    index++
                    classTag += tlvData[index]
                    index++
                    tag.append(classTag)
                } while (classTag.toInt(16) and 0x80 > 0)
            }
            TL = tag.toString()
            tl = tlvData[index].toString() + tlvData[index + 1]
            index += 2
            var x = tl.toInt(16)

            // Long form: the low bits give the number of length bytes that follow
            if (x and 0x80 > 0) {
                x = x xor 0x80
                val fL = StringBuilder()
                for (i in 0 until x * 2) {
                    fL.append(tlvData[index])
                    index++
                }
                tl = fL.toString()
            }

            val length = tl.toInt(16) * 2
            val fllValue = StringBuilder()
            for (i in 0 until length) {
                fllValue.append(tlvData[index])
                index++
            }
            fllName = fllValue.toString()
            TVL = TL + tl + fllName

            Logger.d(TAG, "TLV received: tag $TL, length ${fllName.length / 2}")
            if (TL == "9F11" && fllName == "05") {
                need09 = true
            } else if (TL == "50") {
                prefName = TVL
            } else if (TL == "9F12") {
                prefNameTLV = TVL
            }

            if (tagRemains != null && tagRemains.remove(TL)) {
                Logger.d(TAG, "Tag requested. Adding to output...")
                // Truncate 5A field
                if (TL == "5A") {
                    if (fllName.contains("F")) {
                        val closeTag = fllName.indexOf("F")
                        fllName = fllName.substring(0, closeTag)
                        if (fllName.length % 2 == 1) {
                            fllName += "F"
                        }
                        val lengthDF = (fllName.length / 2).toLong()
                        val fffName = fllName
                        fllName = toFormattedStr('0', 2, lengthDF, 16) + fffName
                        val fllValueTruncated = fllName
                        Logger.d(TAG, "Truncating value of tag $TL")
                        TVL = TL + fllValueTruncated
                        result.append(TVL)
                        continue
                    }
                }
                result.append(TVL)
            }
        }

        Logger.d(TAG, "tlvData received: length ${tlvData.length}")
        Logger.d(TAG, "Filtered tlvData: length ${result.length}")
        Logger.d(TAG, "Tags not received: $tagRemains")
        if (tagRemains != null) {
            tagRemains.forEach { tag -> tagsToGet!!.append(tag) }
            Logger.d(TAG, "Tags to get using rawCommand: $tagsToGet")
        }
        if (need09) {
            val regex = Regex(prefNameTLV)
            var tvlNewOne = regex.replace(result, prefName)
            if (tvlNewOne == result.toString()) {
                tvlNewOne += prefName
            }
            Logger.d(TAG, "New TLV: length ${tvlNewOne.length}")
            return tvlNewOne
        }
        return result.toString()
    }
}
