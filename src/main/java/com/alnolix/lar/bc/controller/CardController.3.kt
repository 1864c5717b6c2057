package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.handlers.GoOnChipInitHandler

private const val TAG = "CardController"

class CardController(
    eventFlowBuilder: EventFlowBuilder,
    pinpadLauncher: PinpadLauncher,
) : DeviceResponseHandler, CardStateMachine.CardStateMachineListener {

    inner class GetCardResume(private val controller: CardController) : Runnable {
        override fun run() {
            controller.doStart()
        }

    }

    private val pinpadMultiplatform: PinpadMultiplatform = PinpadMultiplatform()
    private var pinpadController: PinpadController = PinpadController(pinpadLauncher)
    private val state = CardStateMachine(eventFlowBuilder, this)
    private val responseDOLList = mutableListOf<Parameter>()
    private var amount: String? = null
    private var amountOtherData: String? = null
    private var isInBlackListData: String? = null
    private var goOnlineData: String? = null
    private var riskManagementData: String? = null
    private var terminalFloorLimitData: String? = null
    private var targetPercentData: String? = null
    private var thresholdValueData: String? = null
    private var maximumTargetPercentageData: String? = null
    private var comHostStatusData: String? = null
    private var authResponseCodeData: String? = null
    private var fncInIssuerScriptField: String? = null

    /**
     * Starts with the card detection commands; later phases append further commands before calling
     * runNext.
     */
    private val available = mutableListOf<Command>().also {
        it.add(Command.InitData)
        it.add(Command.ResetData)
        it.add(Command.AutoStart)
        it.add(Command.DetectCard)
        it.add(Command.DetectAnother)
        it.add(Command.StopCardDetection)
    }
    private var lastCommand: Command? = null
    private var runningCommand: Command? = null
    private var nextClessCommand: Command? =
        null  /* needed to verify if EMVTransactionStop is in progress */
    /**
     * Assigned outside the shown methods. If resume is accepted before it is set, accessing it
     * throws.
     */
    private lateinit var getCardResume: GetCardResume
    private var gocOutputHandler: PinpadOutputHandler? = null
    private var fncOutputHandler: PinpadOutputHandler? = null
    private var gcrOutputHandler: PinpadOutputHandler? = null
    private lateinit var gocInTagsField: DynamicField
    private lateinit var gocInTagsOptField: DynamicField
    private lateinit var finalDecisionData: DataNumber
    private var tagsToGet: StringBuilder? = null

    /**
     * When the state machine refuses to resume, the GCR handler receives result 10 instead of the
     * card flow restarting.
     */
    fun resume() {
        Logger.d(TAG, "resume - begin")
        val ret = if (state.resume()) {
            Logger.d(TAG, "resume - Execute getCardResume.run()")
            getCardResume.run()
            0
        } else {
            Logger.d(TAG, "resume - Execute getCardResume.run()")
            10
        }

        Logger.d(TAG, "resume - ret = $ret")

        if (ret != 0) {
            gcrOutputHandler?.onPinpadResult(PinpadOutput("GCR", ret))
        }
    }

    /**
     * Returns 10 when the state machine refuses, 11 on malformed input or an amount mismatch, 0
     * when started or pending, and otherwise the pinpad init error code.
     */
    fun goOnChip(input: String, outputHandler: PinpadOutputHandler): Int {
        if (!state.startGoOnChip()) {
            return 10
        }

        val transactionValue = DataNumber.N(12)           // Param01 - Transaction value
        val cashBack = DataNumber.N(12)                   // Param02 - Cashback
        val isInBlackList = DataNumber.N(1)               // Param03 - Black list
        val goOnline = DataNumber.N(1)                    // Param04 - Go online
        val pinRequired = DataNumber.N(1)                 // Param05 - Pin required
        val encryptMode = DataNumber.N(1)                 // Param06 - Encrypt mode
        val keyIndex = DataNumber.N(2)                    // Param07 - Key index
        val workingKey = DataHex.H(32)                    // Param08 - Working key
        val riskManagement = DataNumber.N(1)              // Param09 - Risk management
        val terminalFloorLimit = DataHex.H(8)             // Param10 - Floor limit
        val targetPercentage = DataNumber.N(2)            // Param11 - Target percent
        val thresholdValue = DataHex.H(8)                 // Param12 - Threshold
        val maximumTargetPercentage = DataNumber.N(2)     // Param13 - Maximum target percent
        val issuerSpecificData = DynamicField(DataNumber.N(3), false) // Param14 - Issuer specific data
        gocInTagsField = DynamicField(DataNumber.N(3))    // Param15 - Required tags
        gocInTagsOptField = DynamicField(DataNumber.N(3)) // Param16 - Optional tags
        val format = Format(
            listOf<FormatField>(
                FixedField.field(transactionValue),
                FixedField.field(cashBack),
                FixedField.field(isInBlackList),
                FixedField.field(goOnline),
                FixedField.field(pinRequired),
                FixedField.field(encryptMode),
                FixedField.field(keyIndex),
                FixedField.field(workingKey),
                FixedField.field(riskManagement),
                FixedField.field(terminalFloorLimit),
                FixedField.field(targetPercentage),
                FixedField.field(thresholdValue),
                FixedField.field(maximumTargetPercentage),
                issuerSpecificData,
                gocInTagsField,
                gocInTagsOptField
            )
        )
        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "chip (param problems): ", e)
            return 11
        }
        Logger.d(TAG, "GOC: Transaction value: $transactionValue")
        Logger.d(TAG, "GOC: Cashback: $cashBack")
        Logger.d(TAG, "GOC: Black list: $isInBlackList")
        Logger.d(TAG, "GOC: Go online: $goOnline")
        Logger.d(TAG, "GOC: Pin required: $pinRequired")
        Logger.d(TAG, "GOC: Encrypt mode: $encryptMode")
        Logger.d(TAG, "GOC: Key index: $keyIndex")
        // The working key is never logged.
        Logger.d(TAG, "GOC: Working key: ***")
        Logger.d(TAG, "GOC: Risk management: $riskManagement")
        Logger.d(TAG, "GOC: Floor limit: $terminalFloorLimit")
        Logger.d(TAG, "GOC: Target percent: $targetPercentage")
        Logger.d(TAG, "GOC: Threshold: $thresholdValue")
        Logger.d(TAG, "GOC: Maximum target percent: $maximumTargetPercentage")
        Logger.d(TAG, "GOC: Issuer specific data: ${issuerSpecificData.data}")
        Logger.d(TAG, "GOC: Required tags: ${gocInTagsField.data}")
        Logger.d(TAG, "GOC: Optional tags: ${gocInTagsOptField.data}")

        val txv = transactionValue.string

        // detect amount mismatch
        if (state.cardType != CardStateMachine.CardType.CHIP) {
            if (txv != amount) {
                return 11
            }
        } else {
            amount = txv
        }

        amountOtherData = cashBack.string
        isInBlackListData = isInBlackList.string
        goOnlineData = goOnline.string
        riskManagementData = riskManagement.string
        terminalFloorLimitData = terminalFloorLimit.string
        targetPercentData = targetPercentage.string
        thresholdValueData = thresholdValue.string
        maximumTargetPercentageData = maximumTargetPercentage.string

        gocOutputHandler = outputHandler

        // Contactless cards skip pinpad key initialisation.
        if (state.cardType != CardStateMachine.CardType.CLESS) {
            val init = pinpadController.init(
                0,
                keyIndex.string,
                encryptMode.int,
                workingKey.string,
                pinpadMultiplatform.getKeyLocatorMapping(),
                GoOnChipInitHandler(),
            )
            // An init result of 1 is reported to the caller as 0 without continuing here;
            // onGoOnChipInitResponse is the other path that reaches continueGoOnChip. Any other
            // non-zero result is returned unchanged.
            return if (init != 0) {
                if (init == 1) {
                    0
                } else {
                    init
                }
            } else {
                continueGoOnChip()
            }
        } else {
            return continueGoOnChip()
        }
    }

    fun onGoOnChipInitResponse(data: Map<Parameter, Any>) {
        // valueOf throws if the text matches no ResponseCode constant.
        val resp_str = ResponseCode.valueOf((data[Parameter.ResponseCode]?.toString() ?: ""))
        if (resp_str == ResponseCode.Error) {
            // On an error response, go-on-chip does not continue; the failure goes to the state
            // machine.
            state.error(10)
        } else {
            continueGoOnChip()
        }
    }

    /**
     * Reads gocInTagsField and gocInTagsOptField, which only goOnChip assigns. It must therefore
     * run after goOnChip has parsed its input.
     */
    private fun continueGoOnChip(): Int {
        Logger.d(TAG, "gocInTagsField: ${gocInTagsField.data}")
        Logger.d(TAG, "gocInTagsOptField: ${gocInTagsOptField.data}")
        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                configureOnlineDOL(gocInTagsField.data.toString(), gocInTagsOptField.data.toString())
                // The response DOL is reset to exactly these three parameters for every chip
                // go-on-chip.
                responseDOLList.clear()
                responseDOLList.add(Parameter.PAN)
                responseDOLList.add(Parameter.ResultofOnlineProcess)
                responseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
                available.add(Command.ConfigureOnlineDOLData)
                available.add(Command.ConfigureResponseDOLData)
                available.add(Command.EMVTransactionData)
                runNext()
            }
            CardStateMachine.CardType.CLESS -> {
                // For contactless, the call only proceeds when the next command is
                // EMVCompleteTransaction or EMVTransactionStop. Any other next command, including
                // a pending EMVTransactionData, is rejected with 10.
                if (nextClessCommand == Command.EMVTransactionData) {
                    return 10
                }
                if (nextClessCommand == Command.EMVCompleteTransaction || nextClessCommand == Command.EMVTransactionStop) {
                    // Required tags come first, followed by optional tags.
                    tagsToGet = StringBuilder(gocInTagsField.data.toString())
                        .append(gocInTagsOptField.data.toString())
                    lastCommand = Command.EMVTransactionData
                    available.add(Command.RawCommand)
                    // A stop is queued only when one is already the next contactless command.
                    if (nextClessCommand == Command.EMVTransactionStop) {
                        available.add(Command.EMVTransactionStop)
                    }
                    runNext()
                } else {
                    return 10
                }
            }
            else -> {
                // An unknown card type is reported through the state machine, and the call still
                // returns 0.
                state.error(10)
            }
        }
        return 0
    }

    /**
     * Returns 10 when the state machine or the card path refuses, and otherwise 0.
     */
    fun finishChip(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "finish - Begin: $input")

        if (!state.finish()) {
            return 10
        }

        val comHostStatus = DataNumber.N(1)                                // Param01 - ComHostStatus
        val issuerType = DataNumber.N(1)                                   // Param02 - IssuerType
        val authResponseCode = DataAlphaNumeric.A(2)                       // Param03 - AuthResponseCode
        val fncInIssuerScriptField = DynamicField(DataNumber.N(3))         // Param04 - FNC - IssuerScriptField
        val fncInIssuerSpecField = DynamicField(DataNumber.N(3), false)    // Param05 - FNC - Issuer specific data
        val fncInTagsField = DynamicField(DataNumber.N(3))                 // Param06 - FNC - Tags field
        val fields = Format(
            listOf<FormatField>(
                FixedField.field(comHostStatus, '0'),
                FixedField.field(issuerType, '0'),
                FixedField.field(authResponseCode),
                fncInIssuerScriptField,
                fncInIssuerSpecField,
                fncInTagsField,
            )
        )

        // Unlike goOnChip, parse errors are not caught here and propagate to the caller.
        fields.feed(input)
        Logger.d(
            TAG,
            "finish - comHostStatusData: $comHostStatus - issuerTypeData: $issuerType - authResponseCodeData: $authResponseCode - fncInIssuerScriptField: $fncInIssuerScriptField - fncInIssuerSpecField: $fncInIssuerSpecField - fncInTagsField: $fncInTagsField"
        )

        fncOutputHandler = outputHandler

        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                configureResponseDOL(fncInTagsField.data.toString())
                available.add(Command.ConfigureResponseDOLData)
                available.add(Command.EMVCompleteTransaction)
                available.add(Command.EMVTransactionStop)
            }
            CardStateMachine.CardType.CLESS -> {
                when (nextClessCommand) {
                    null -> {
                        return 10
                    }

                    Command.EMVCompleteTransaction -> {
                        reconfigClessResponseDOL(fncInTagsField.data.toString())
                        available.add(Command.ConfigureContactlessResponseDOLData)
                        available.add(Command.EMVCompleteTransaction)
                        available.add(Command.EMVTransactionStop)
                    }

                    Command.EMVTransactionStop -> {
                        // The final decision becomes 2 when host communication status is non-zero
                        // or the response code is not "00". No further command is queued, and the
                        // call reports success at once.
                        if (comHostStatus.int != 0 || authResponseCode.string != "00") {
                            // finalDecisionData is lateinit, so it must have been assigned before
                            // this branch runs, or this line throws.
                            finalDecisionData.putInt(2)
                        }
                        state.success()

                        return 0
                    }

                    else -> {
                        return 10
                    }
                }
            }
            else -> {
                return 10
            }
        }

        // These are stored only on the CHIP path and the contactless complete-transaction path,
        // because every other branch has already returned.
        this.comHostStatusData = comHostStatus.string
        this.authResponseCodeData = authResponseCode.string
        this.fncInIssuerScriptField = fncInIssuerScriptField.data.toString()

        // runningCommand is set before runNext so the queued completion runs under this command.
        runningCommand = Command.EMVCompleteTransaction
        runNext()

        return 0
    }

}
