package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController

class CardController(
        private var table: TableController
): CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    private lateinit var appLabelData: DataString
    private lateinit var appPANSeqNumberData: DataNumber
    private lateinit var balanceData: DataString
    private lateinit var cardTypeData: DataString
    private lateinit var cardholderNameData: DataString
    private var changeParameters: Map<Parameter, Any?>? = null
    private lateinit var expDateData: DataString
    private lateinit var issuerCountryCodeData: DataString
    private var lastCardReadStatus: Int = 0
    private lateinit var panData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private var selectedAppId: AID? = null
    private lateinit var selectedAppTypeData: DataString
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var statusReadCardData: DataNumber
    private var tagsToGet: StringBuilder? = null
    private lateinit var track2Data: DataString

    /**
     * Fills card type, PAN, track2 and cardholder name from the reader data, and appends the tag
     * of each missing value to tagsToGet. The caller must set tagsToGet first, or the !! calls
     * throw.
     */
    private fun parseCardData(data: Map<Parameter, Any?>) {
        Logger.d("CardController", "parseCardData - begin")
        var pan = ""
        var track2 = ""
        var cardholderName = ""

        val cardTypeStr = data[Parameter.CardType]?.toString() ?: ""
        // CardType.valueOf throws IllegalArgumentException when the CardType entry is missing or
        // is not an enum name, so a card type is required before any field is filled.
        when (CardType.valueOf(cardTypeStr)) {
            CardType.MagneticStripe    -> cardTypeData.putString("00")
            CardType.ContactEMV        -> cardTypeData.putString("03")
            CardType.ContactlessEMV    -> cardTypeData.putString("06")
            else             -> {}
        }
        Logger.d("CardController", "parseCardData: secure - ${getSecure()}")
        // PAN and Track2
        if (getSecure()) {
            val wkPAN = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
            pan = if (wkPAN.isNotEmpty()) {
                DataConverter.convertHexToString(wkPAN)
            } else {
                tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
                tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
                ""
            }
        } else {
            pan = data[Parameter.PAN]?.toString() ?: ""
            if (pan.isNotEmpty()) {
                // The plain PAN is capped at 19 digits, then cut at the first 'F' pad, e.g.
                // "5412345678901234F" becomes "5412345678901234".
                if (pan.length > 19)
                    pan = pan.substring(0, 19)
                val pos = pan.indexOf("F")
                if (pos >= 0) {
                    pan = pan.substring(0, pos)
                }
            } else {
                tagsToGet!!.append(Parameter.PAN.tag)
                tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
            }
        }
        val tr2Data = data[Parameter.Track2EquivalentData]?.toString() ?: ""
        if (pan.isNotEmpty()) {
            val sepPos = tr2Data.indexOf('D')
            /*
             * A trailing 'F' of the track2 data is removed.
             */
            val lastChrIsF = if (tr2Data.endsWith('F', true)) 1 else 0
            // With no 'D' in the track2 data, sepPos is -1 and the whole string is kept. The PAN
            // side is rebuilt from pan, e.g. pan "5412345678901234" with
            // "5412345678901234D2512101F" gives "5412345678901234=2512101". Empty track2 data
            // gives pan + "=".
            val tr2 = tr2Data.substring(sepPos+1, tr2Data.length-lastChrIsF)
            track2 = pan + '=' + tr2
            // The cap is 40 characters in secure mode and 37 otherwise; any excess is cut from the
            // end.
            val maxTr2Len = if (getSecure()) 40 else 37
            if (track2.length > maxTr2Len) {
                track2 = track2.substring(0, maxTr2Len)
            }
            track2Data.putString(track2)
            panData.putString(pan)
        } else {
            // A tag may already have been appended above, so tagsToGet can hold the same tag
            // twice.
            tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
            tagsToGet!!.append(Parameter.PAN.tag)
            tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
        }

        // Cardholder name
        cardholderName = data[Parameter.CardHolderName]?.toString() ?: ""
        if (cardholderName.isNotEmpty()) {
            cardholderNameData.putString(cardholderName)
        } else {
            tagsToGet!!.append(Parameter.CardHolderName.tag)
        }
        Logger.d("CardController", "parseCardData - end: tagsToGet = ${tagsToGet.toString()}")
    }

    /*
     * Build the output response for get card in case of a magnetic card.
     */
    private fun buildMagGetCardOutput(data: Map<Parameter, Any?>) {
        // The fixed blank widths stand in for the EMV-only fields, which a magnetic card does not
        // supply.
        tagsToGet = StringBuilder()
        statusReadCardData.putInt(lastCardReadStatus)
        selectedAppTypeData.putString("  ")
        selectedAcquirerIdData.putString("00")
        selectedTableRegIdData.putString("  ")
        appPANSeqNumberData.putString("  ")
        appLabelData.putString("                ")
        serviceCodeData.putString("   ")
        expDateData.putString("      ")
        balanceData.putString("        ")
        issuerCountryCodeData.putString("   ")

        parseCardData(data)
    }

    /*
     * Returns the first table application whose AID is contained in the found AID.
     * When checkCTLS returns false, applications with CTLSMODE "0" are skipped.
     */
    private fun getSelectedApp(aidFound: String, checkCTLS: () -> Boolean): AID? {
        var app: AID? = null
        if (aidFound.isNotEmpty()) {
            Logger.d("CardController", "getSelectedApp: aid = $aidFound")
            val applications = table.applicationIdentifiers() ?: emptyList()
            // An application with a null AID matches any found AID through the empty string, but
            // the length sort puts it last. The longest matching AID is tried first.
            val aids = applications.filter { aidFound.contains(it.getAID() ?: "") }
                    .sortedByDescending { it.getAID()?.length ?: 0 }
            for(application in aids) {
                Logger.d("CardController", "getSelectedApp: application = $application")
                // checkCTLS is called for each candidate. Here it is false only for contactless
                // cards, so CTLSMODE "0" applications are skipped only then.
                if (checkCTLS() || application.getCTLSMODE() != "0") {
                    app = application
                    break
                }
            }
        }
        return app
    }

    /*
     * Build the output response for get card in case of a EMV card.
     */
    private fun buildGetCardOutput(data: Map<Parameter, Any?>) {
        Logger.d("CardController", "buildGetCardOutput - begin")
        val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
        var selectedApp: AID? = null
        // Cleared on every EMV read so values from a previous card are not reused.
        changeParameters = null
        tagsToGet = StringBuilder()
        statusReadCardData.putInt(lastCardReadStatus)

        /* Get selected application */
        var aidFound = data[Parameter.ApplicationIdentifier]?.toString() ?: ""
        if (aidFound.isEmpty()) {
            aidFound = data[Parameter.DedicatedFileName]?.toString() ?: ""
        }
        if (aidFound.isEmpty()) {
            tagsToGet!!.append(Parameter.ApplicationIdentifier.tag)
            tagsToGet!!.append(Parameter.DedicatedFileName.tag)
        } else {
            selectedApp = getSelectedApp(aidFound) { cardType != CardType.ContactlessEMV }
        }
        Logger.d("CardController", "buildGetCardOutput: selectedApp = $selectedApp")
        // With no match, selectedAppId and the three selected fields keep their earlier values.
        // The !! calls throw if a matched entry lacks APPTYPE, RECIDX or ACQ.
        if (selectedApp != null) {
            selectedAppId = selectedApp
            selectedAppTypeData.putString(selectedApp.getAPPTYPE()!!)
            selectedTableRegIdData.putString(selectedApp.getRECIDX()!!)
            selectedAcquirerIdData.putString(selectedApp.getACQ()!!)
        }
        // Get issuer country code
        val countryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
        try {
            // Empty or non-numeric input throws NumberFormatException, and the tag is requested
            // instead. A parsed value is rewritten with fill '0' to length 3, e.g. "76" gives
            // "076".
            val ic = countryCode.toInt()
            issuerCountryCodeData.putString(
                    DataConverter.toFormattedStr(
                            fill = '0',
                            len = 3,
                            number = ic
                    )
            )
        } catch (e: NumberFormatException) {
            tagsToGet!!.append(Parameter.IssuerCountryCode.tag)
        }

        // Get runtime application related information
        val tmpPANSeqNum = data[Parameter.PANSequenceNumber]?.toString() ?: ""
        if(tmpPANSeqNum.isNotEmpty()) {
            appPANSeqNumberData.putString(tmpPANSeqNum)
        } else {
            tagsToGet!!.append(Parameter.PANSequenceNumber.tag)
        }
        val tmpAppPrefName = data[Parameter.ApplicationPreferredName]?.toString() ?: ""
        val tmpP10_24 = data[Parameter.IssuerCodeTableIndex]?.toString() ?: ""
        // An IssuerCodeTableIndex of "05" makes the preferred name be ignored in favour of the
        // label.
        if (tmpAppPrefName.isNotEmpty() && tmpP10_24 != "05") {
            appLabelData.putString(tmpAppPrefName)
        } else {
            val tmpAppLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
            if (tmpAppLabel.isNotEmpty()) {
                appLabelData.putString(tmpAppLabel)
            } else {
                tagsToGet!!.append(Parameter.ApplicationPreferredName.tag)
                tagsToGet!!.append(Parameter.ApplicationLabel.tag)
            }
        }
        val tmpServiceCode = data[Parameter.ServiceCode]?.toString() ?: ""
        if (tmpServiceCode.isNotEmpty()) {
            // The first character of the service code is dropped.
            serviceCodeData.putString(tmpServiceCode.substring(1))
        } else {
            tagsToGet!!.append(Parameter.ServiceCode.tag)
        }
        val tmpExpirationDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
        if (tmpExpirationDate.isNotEmpty()) {
            expDateData.putString(tmpExpirationDate)
        } else {
            tagsToGet!!.append(Parameter.ApplicationExpirationDate.tag)
        }

        // PAN and Track2
        parseCardData(data)
        // ResponseType.valueOf throws when the response type is missing or unknown.
        val responseType = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")
        // CTLS-specific information
        if (cardType == CardType.ContactlessEMV &&
                (responseType == ResponseType.CONTACTLESS_RESPONSE_DOL ||
                        responseType == ResponseType.CONTACTLESS_ONLINE_DOL)) {
            buildGoOnChipOutput(data, true)
        }
        Logger.d("CardController", "buildGetCardOutput - end")
    }

}
