package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.RepeatedField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import java.util.HashMap
import java.util.HashSet

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.core.PinpadState

internal class CardController(
    private var table: TableController
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
    private val state = CardStateMachine()

    private lateinit var acquirerId: String
    private lateinit var timestamp: String

    private lateinit var getCardResume: GetCardResume
    private var isClessEnabled = false

    // GCR_IN
    private lateinit var amount: String
    private lateinit var transTime: String
    private lateinit var transDate: String

    // GCR_OUT
    private lateinit var gcrOutFormat: Format
    private lateinit var gcrOutputHandler: PinpadOutputHandler

    private lateinit var cardTypeData: DataString
    private lateinit var statusReadCardData: DataNumber
    private lateinit var selectedAppTypeData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var track1Data: DataString
    private lateinit var track2Data: DataString
    private lateinit var track3Data: DataString
    private lateinit var panData: DataString
    private lateinit var appPANSeqNumberData: DataNumber
    private lateinit var appLabelData: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var cardholderNameData: DataString
    private lateinit var expDateData: DataString
    private lateinit var balanceData: DataString
    private lateinit var issuerCountryCodeData: DataString

    private lateinit var gocOutFormat: Format
    private lateinit var transactionStatusData: DataNumber
    private lateinit var hasSignatureData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var pinTryNumberData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var gocOutTagsField: DynamicField

    private lateinit var fncOutFormat: Format
    private lateinit var finalDecisionData: DataNumber
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var fncOutIssuerScriptField: DynamicField
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var fncOutTagsField: DynamicField

    private var tryCount: Int = 0

    /**
     * Resets every per-call value and rebuilds all output formats, so nothing from an earlier
     * getCard is carried into this one.
     */
    private fun prepare() {
        Logger.d("CardController", "prepare")
        //Input
        acquirerId = ""
        timestamp = ""
        amount = ""
        transDate = ""
        transTime = ""
        tryCount = 0
        isClessEnabled = true
        //GetCard After Execution
        // GCR_OUT
        cardTypeData = DataNumber.N(2)
        statusReadCardData = DataNumber.N(1)
        selectedAppTypeData = DataNumber.N(2)
        selectedAcquirerIdData = DataNumber.N(2)
        selectedTableRegIdData = DataNumber.N(2)
        track1Data = DataAlphaNumeric.A(76)
        // Track 2 is 40 characters on a secure pinpad and 37 otherwise. Track 3 also switches
        // between fixed and sized encoding on the same flag.
        track2Data = DataAlphaNumeric.A(if (secure) 40 else 37)
        track3Data = DataAlphaNumeric.A(104)
        panData = DataAlphaNumeric.A(19)
        appPANSeqNumberData = DataNumber.N(2)
        appLabelData = DataAlphaNumeric.A(16)
        serviceCodeData = DataNumber.N(3)
        cardholderNameData = DataAlphaNumeric.A(26)
        expDateData = DataNumber.N(6)
        balanceData = DataNumber.N(8)
        issuerCountryCodeData = DataNumber.N(3)
        val getCardReserved = "000"
        val getCardReservedData = DataNumber.N(3).putString(getCardReserved)
        // List order is the output order of the GetCard response.
        gcrOutFormat = Format(
            listOf(
                FixedField.field(cardTypeData, ' '),
                FixedField.field(statusReadCardData, ' '),
                FixedField.field(selectedAppTypeData, ' '),
                FixedField.field(selectedAcquirerIdData, ' '),
                FixedField.field(selectedTableRegIdData, ' '),
                SizedField.fieldWithSize(track1Data, ' '),
                SizedField.fieldWithSize(track2Data, ' '),
                (if (secure) FixedField.field(track3Data, ' ') else SizedField.fieldWithSize(track3Data, ' ')),
                SizedField.fieldWithSize(panData, ' '),
                FixedField.field('0', appPANSeqNumberData),
                FixedField.field(appLabelData, ' '),
                FixedField.field(serviceCodeData, ' '),
                FixedField.field(cardholderNameData, ' '),
                FixedField.field(expDateData, ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(19), ' '),
                FixedField.field(balanceData, ' '),
                FixedField.field(issuerCountryCodeData, ' '),
                FixedField.field(getCardReservedData)
            )
        )

        transactionStatusData = DataNumber.N(1)
        hasSignatureData = DataNumber.N(1)
        isPinOfflineData = DataNumber.N(1)
        pinTryNumberData = DataNumber.N(1)
        isPinBlockedData = DataNumber.N(1)
        isPinOnlineData = DataNumber.N(1)
        encPinData = DataHex.H(16)
        ksnData = DataHex.H(20)
        gocOutTagsSizeData = DataNumber.N(3)
        // The tag data length is carried in a 3-digit field, so at most 999.
        gocOutTagsField = DynamicField(gocOutTagsSizeData)
        val getOnlineControlReserved = "000"
        val getOnlineControlReservedData = DataNumber.N(3).putString(getOnlineControlReserved)
        // The response holds six one-digit flags, a 16-hex-digit PIN block and a 20-hex-digit KSN,
        // then the tags and three reserved digits.
        gocOutFormat = Format(
            listOf(
                FixedField.field('0', transactionStatusData),
                FixedField.field('0', hasSignatureData),
                FixedField.field('0', isPinOfflineData),
                FixedField.field('0', pinTryNumberData),
                FixedField.field('0', isPinBlockedData),
                FixedField.field('0', isPinOnlineData),
                FixedField.field(encPinData, '0'),
                FixedField.field(ksnData, '0'),
                gocOutTagsField,
                FixedField.field(getOnlineControlReservedData)
            )
        )

        finalDecisionData = DataNumber.N(1)
        issuerScriptSizeData = DataNumber.N(2)
        // The issuer script length uses a 2-digit field, so at most 99.
        fncOutIssuerScriptField = DynamicField(issuerScriptSizeData)
        val completeFunctionReserved = "000"
        val completeFunctionReservedData = DataNumber.N(3).putString(completeFunctionReserved)
        fncOutTagsSizeData = DataNumber.N(3)
        fncOutTagsField = DynamicField(fncOutTagsSizeData)
        // Tags come before the issuer script in the output, even though the script field is built
        // first.
        fncOutFormat = Format(
            listOf(
                FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', completeFunctionReservedData)
            )
        )
    }

    /**
     * Returns 11 when the input or configuration cannot be parsed, and 10 when the state machine
     * cannot be cleared or started. It returns 20 when the table timestamp does not match, and 0
     * when the CAPK search has been started.
     */
    fun getCard(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d("CardController", "get - input: $input")
        //GetCard Before Execution
        // GCR_IN
        val acquirerIdData = DataNumber.N(2)
        val appTypeData = DataNumber.N(2)
        val initialAmountAuthData = DataNumber.N(12)
        val transDateData = DataNumber.N(6)
        val transTimeData = DataNumber.N(6)

        val timestampData = DataNumber.N(10)
        val filterField = RepeatedField(
            DataNumber.N(2),
            Format(
                listOf(
                    FixedField.field(DataNumber.N(2), "tableAcq"),
                    FixedField.field(DataNumber.N(2), "tableRegId")
                )
            )
        )
        val isClessEnabledData = DataAlphaNumeric.A(1)
        // Input layout is acquirer(2) appType(2) amount(12) date(6) time(6) timestamp(10), then a
        // 2-digit pair count with 4 digits per pair, then one contactless flag. For example, two
        // filter pairs give 38 + 2 + 8 + 1 = 49 characters.
        val gcrInFormat = Format(
            listOf(
                FixedField.field(acquirerIdData),
                FixedField.field(appTypeData),
                FixedField.field(initialAmountAuthData),
                FixedField.field(transDateData),
                FixedField.field(transTimeData),
                FixedField.field(timestampData),
                filterField,
                FixedField.field('1', isClessEnabledData)
            )
        )
        val filter = HashMap<Int, HashSet<Int>>()

        var ret = 0
        try {
            // prepare runs inside the try, so a failure while reading the secure configuration
            // also returns 11.
            prepare()
            gcrInFormat.feed(input)
            acquirerId = acquirerIdData.string
            timestamp = timestampData.string
            // A timestamp mismatch does not return early. Parsing still finishes and the state
            // machine is still started, so the expired state can be reported through it below.
            if (!table.compareTableTimestamp(timestamp, acquirerId)) {
                Logger.d("CardController", "get - PP_TABEXP")
                PinpadState.setTableExpired(timestamp = timestamp, tableId = acquirerId)
                // table expired
                ret = 20
            }
            Logger.d("CardController", "GetCard: acquirerIdData=$acquirerIdData appType=$appTypeData initialAmountAuthData=$initialAmountAuthData transDateData=$transDateData transTimeData=$transTimeData timestampData=$timestampData filterField=$filterField isClessEnabledData=$isClessEnabledData")
            // Builds acquirer -> set of registered ids, and duplicate pairs collapse. For example,
            // pairs (01,05), (01,07), (02,05) give {1: {5, 7}, 2: {5}}.
            for (f in filterField.fields) {
                f as Format
                val acqId = f.getFieldById("tableAcq").data as DataNumber
                val regId = f.getFieldById("tableRegId").data as DataNumber
                Logger.d("CardController", "acqId: $acqId - regId: $regId - filter: $filter")
                if (!filter.containsKey(acqId.int)) {
                    filter[acqId.int] = HashSet()
                }
                filter[acqId.int]?.add(regId.int)
            }
            Logger.d("CardController", "get - filter: $filter")
            amount = initialAmountAuthData.string
            transTime = transTimeData.string
            transDate = transDateData.string
            // Only "1" enables contactless. Any other character disables it and overrides the
            // default set in prepare.
            isClessEnabled = isClessEnabledData.string == "1"
            Logger.d("CardController", "get - isClessEnabled: $isClessEnabled")
        } catch (e: Exception) {
            Logger.e("CardController", "get (param problems): ", e)
            return 11
        }

        if (!state.clear()) {
            Logger.d("CardController", "get !state.clear()")
            return 10
        }
        if (!state.startGetCard()) {
            Logger.d("CardController", "get !state.startGetCard()")
            return 10
        }
        // The output handler is stored only after the state machine has accepted the new GetCard.
        gcrOutputHandler = outputHandler
        if (ret == 20) {
            Logger.d("CardController", "get - Setting state to \"expired\"")
            state.expired()
            PinpadState.setTableExpired(timestamp = timestamp, tableId = acquirerId)
        }
        Logger.d("CardController", "get - Create GetCardResume")
        getCardResume =
            GetCardResume(
                acquirerId = acquirerId,
                appType = appTypeData.int,
                filter = filter
            )
        // With ret 20 the resume object is built but never run, so no table search happens.
        if (ret == 0) {
            getCardResume.run()
        }
        Logger.d("CardController", "get - ret = $ret")
        return ret
    }

    internal inner class GetCardResume(
        private val acquirerId: String,
        private val appType: Int,
        private val filter: HashMap<Int, HashSet<Int>>
    ) {
        fun run() {
            Logger.d("CardController", "run")
            // Loads the CAPK table for this acquirer. On failure the state machine is put into
            // error with the returned code.
            table.getCapkTable(
                acquirerId,
                object : TableController.TableControllerListener {
                    override fun onSuccess() {
                        getCAPK()
                    }

                    override fun onError(retCode: Int) {
                        state.error(retCode)
                    }
                })
        }

        private fun getCAPK() {
            Logger.d("CardController", "getCAPK")
            // Each getCapk call yields one record, and the next call is deferred through nap.
            nap {
                table.getCapk { capk, errorCode ->
                    processGetCapkCallback(capk, errorCode)
                }
            }
        }

        /**
         * Walks the CAPK table one record at a time. A record whose registered id is not in this
         * acquirer's filter is skipped and the next one is fetched. A match loads the key and
         * stops the search. End of table (PP_TABEOT) moves on to application selection, and any
         * other error ends in state.error.
         */
        private fun processGetCapkCallback(capk: Capk?, errorCode: Int) {
            if (capk != null) {
                val regId = capk.capkRegisteredId
                Logger.d("CardController", "processGetCapkCallback.capk.capkRegisteredId=$regId")
                val regIdIntValue = DataType.H.length(capk.capkRegisteredId.length)
                    .putString(capk.capkRegisteredId).int
                // acquirerId.toInt() drops leading zeros, so "01" finds the key 1 that the filter
                // loop stored from DataNumber.int.
                val setRegisteredId = filter[acquirerId.toInt()]?.contains(regIdIntValue)
                Logger.d(
                    "CardController", "processGetCapkCallback.regIdIntValue=$regIdIntValue " +
                            "filter.containsKey($acquirerId.toInt())=${filter.containsKey(acquirerId.toInt())} " +
                            "filter[$acquirerId.toInt()].contains(regIdIntValue)=$setRegisteredId"
                )
                // The value is null when the acquirer has no filter entry. That case counts as no
                // match, so every record is skipped until the end of the table.
                if (setRegisteredId != true) {
                    Logger.d("CardController", "processGetCapkCallback. continue")
                    nap { getCAPK() }
                    return
                }
                Logger.d(
                    "CardController",
                    "processGetCapkCallback.regIdIntValue found. stop table search"
                )
                // The modulus is right-padded with zero bytes up to its own string length.
                state.setCapk(
                    capkRid = CapkRID.S.length(16).putString(capk.capkRegisteredId),
                    capkIndex = DataType.X.length(capk.capkIndex).putString(capk.capkIndex),
                    capkModulus = DataType.B.length(
                        length = capk.capkModulus.length,
                        direction = DataType.Direction.RIGHT,
                        paddingByte = DataType.X.ZERO_BYTE
                    )
                        .putString(capk.capkModulus),
                    capkExponent = DataType.B.length(capk.capkExponent.length)
                        .putString(capk.capkExponent)
                )
            } else if (errorCode == RetCode.PP_TABEOT) {
                Logger.d("CardController", "processGetCapkCallback(error=PP_TABEOT)")
                getSelectedApp()
            } else {
                Logger.d("CardController", "processGetCapkCallback(error=$errorCode)")
                state.error(errorCode)
            }
        }

        private fun getSelectedApp() {
            Logger.d("CardController", "getSelectedApp")
            table.getAid(
                acquirerId = acquirerId,
                callback = object : TableController.TableControllerAidListener {
                    // Hands the AID list to application selection with an empty second argument
                    // and the contactless flag parsed from the input.
                    override fun onAdviceSetAidCalled(adviceSetAid: AdviceSetAid) {
                        @Suppress("UNCHECKED_CAST")
                        state.initAppSelection(
                            adviceSetAid.appListArray as MutableList<Map<String, Any>>,
                            "",
                            isClessEnabled
                        )
                    }

                    override fun onAidError(retCode: Int) {
                        // Every AID error, end of table included, is reported through state.error.
                        if (retCode == RetCode.PP_TABEOT) {
                            state.error(RetCode.PP_TABEOT)
                        } else {
                            state.error(retCode)
                        }
                    }
                },
                appType = appType
            )
        }
    }


    /**
     * Read from configuration on every access. It is false whenever the system section is absent
     * or its value is anything but "1".
     */
    private val secure: Boolean
        get() {
            val config = PinpadConfiguration.getConfiguration()
            return config.pinpadSystemConfiguration?.secure == "1"
        }
}
