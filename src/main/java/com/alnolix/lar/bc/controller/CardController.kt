package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import java.util.ArrayList

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Handles card reads for the pinpad. It receives device responses and state machine events, and
 * returns GCR, GOC and FNC results through per-request output handlers.
 */
class CardController (private val pinpadMultiplatform: PinpadMultiplatform, private var pinpadController: PinpadController,
                      private var table: TableController, private var callbacks: PinpadCallbacks)
    : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {



    /**
     * Read from PinpadState on every access rather than cached, so it follows changes to the
     * secure communication mode.
     */
    private val secure: Boolean
        get() = PinpadState.isSecureCommMode()

    /**
     * Current status comes straight from the state machine. The controller keeps no copy of its
     * own.
     */
    val cardState: CardStateMachine.CardStatus
        get() = state.state

    private var isCardInserted: Boolean = false
    private var getCardResume: GetCardResume? = null

    private var gcrOutputHandler: PinpadOutputHandler? = null
    private var gocOutputHandler: PinpadOutputHandler? = null
    private var fncOutputHandler: PinpadOutputHandler? = null

    private var nextClessCommand: Command? = null
    private var lastCommand: Command? = null
    private var runningCommand: Command? = null

    private var lastCardReadStatus: Int = 0

    private var selectedAppId: AID? = null

    private var tryCount: Int = 0
    private var selectedIndex: Int = 0
    private var lastResponseType: ResponseType? = null

    private var changeParameters: Map<Parameter, Any>? = null

    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var requestedTags: Set<String>
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private lateinit var listOfAidsToBeSelected: ArrayList<String>
    private lateinit var tagsToGet: StringBuilder

    // Dynamic data
    private val amountDOL: MutableList<Parameter>
    private val contactlessOnlineDOLList: MutableList<Parameter>
    private val contactlessResponseDOLList: MutableList<Parameter>
    private var onlineDOLList: MutableList<Parameter>
    private val responseDOLList: MutableList<Parameter>
    private val commands: MutableList<Command>

    // Output formats
    private lateinit var gcrOutFormat: Format
    private lateinit var gocOutFormat: Format
    private lateinit var fncOutFormat: Format

    // Out field for GCR format
    private lateinit var hasSignatureData: DataNumber
    private lateinit var statusReadCardData: DataNumber
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var pinTryNumberData: DataNumber
    private lateinit var panData: DataString
    private lateinit var expDateData: DataString
    private lateinit var track1Data: DataString
    private lateinit var track2Data: DataString
    private lateinit var track3Data: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var appLabelData: DataString
    private lateinit var cardTypeData: DataString
    private lateinit var issuerCountryCodeData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var selectedAppTypeData: DataString
    private lateinit var cardholderNameData: DataString
    private lateinit var balanceData: DataString

    // Out field for GOC format
    private lateinit var transactionStatusData: DataNumber
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private lateinit var finalDecisionData: DataNumber
    private lateinit var appPANSeqNumberData: DataNumber

    // in field for GOC format
    private lateinit var gocInTagsField: DynamicField
    private lateinit var gocInTagsOptField: DynamicField

    //Out field for GOC format
    private lateinit var gocOutTagsField: DynamicField


    // Out field for FNC format
    private lateinit var fncOutTagsSizeData: DataNumber

    // in field for FNC format
    private var fncInIssuerScriptField: String = ""

    // Out field for FNC format
    private lateinit var fncOutIssuerScriptField: DynamicField
    private lateinit var fncOutTagsField: DynamicField


    // in fields
    private var acquirerId: String = ""
    private var timestamp: String = ""
    private var amount: String = ""
    private var amountOtherData: String = ""
    private var isInBlackListData: String = ""
    private var goOnlineData: String = ""
    private var riskManagementData: String = ""
    private var terminalFloorLimitData: String = ""
    private var targetPercentData: String = ""
    private var thresholdValueData: String = ""
    private var maximumTargetPercentageData: String = ""
    private var comHostStatusData: String = ""
    private var authResponseCodeData: String = ""

    private var transDate: String = ""
    private var transTime: String = ""

    private var isClessEnabled : Boolean = true

    private val available: MutableList<Command>
    private val manager: DeviceManagerMultiplatform
    private val context : Any?
    private val publicKeys: MutableList<PublicKey>
    private val state: CardStateMachine
    private var isInitializing: Boolean = false

    companion object {

        private val TAG = "CardController"

    }

    /**
     * These lists are filled here with fixed content. Only the device manager and context come
     * from the PinpadMultiplatform given at construction.
     */
    init {
        this.amountDOL = ArrayList()
        this.contactlessOnlineDOLList = ArrayList()
        this.contactlessResponseDOLList = ArrayList()
        this.onlineDOLList = ArrayList()
        this.responseDOLList = ArrayList()
        this.commands = ArrayList()
        // -- Amount DOL configuration
        this.amountDOL.add(Parameter.TerminalApplicationIdentifier) // 9F06
        this.amountDOL.add(Parameter.ApplicationLabel)              // 50
        this.amountDOL.add(Parameter.Track2EquivalentData)          // 57
        this.amountDOL.add(Parameter.PAN)
        this.amountDOL.add(Parameter.ApplicationInterchangeProfile)
        this.amountDOL.add(Parameter.DedicatedFileName)
        this.amountDOL.add(Parameter.CardholderVerificationMethodList)
        this.amountDOL.add(Parameter.CardHolderName)
        this.amountDOL.add(Parameter.ApplicationExpirationDate)
        this.amountDOL.add(Parameter.ApplicationEffectiveDate)
        this.amountDOL.add(Parameter.IssuerCountryCode)
        this.amountDOL.add(Parameter.PANSequenceNumber)
        this.amountDOL.add(Parameter.ApplicationUsageControl)
        this.amountDOL.add(Parameter.ApplicationVersionNumber)
        this.amountDOL.add(Parameter.IssuerActionCodeDefault)
        this.amountDOL.add(Parameter.IssuerActionCodeDenial)
        this.amountDOL.add(Parameter.IssuerActionCodeOnline)
        this.amountDOL.add(Parameter.ApplicationPreferredName)
        this.amountDOL.add(Parameter.ApplicationCurrencyCode)
        this.amountDOL.add(Parameter.ApplicationCurrencyExponent)
        this.amountDOL.add(Parameter.IssuerCodeTableIndex)
        this.amountDOL.add(Parameter.TerminalVerificationResults)
        this.amountDOL.add(Parameter.TransactionStatusInformation)
        this.amountDOL.add(Parameter.InterfaceDeviceSerialNumber)
        this.amountDOL.add(Parameter.ServiceCode)
        this.amountDOL.add(Parameter.ApplicationIdentifier)
        this.amountDOL.add(Parameter.AmountAuthorizedNumeric)
        this.amountDOL.add(Parameter.ApplicationCryptogram)
        this.amountDOL.add(Parameter.CryptogramInformationData)
        this.amountDOL.add(Parameter.UnpredictableNumber)
        this.amountDOL.add(Parameter.CardholderVerificationMethodResult)
        this.amountDOL.add(Parameter.IssuerApplicationData)
        this.amountDOL.add(Parameter.ApplicationTransactionCounter)
        this.amountDOL.add(Parameter.ApplicationPriorityIndicator)
        this.amountDOL.add(Parameter.SwipedDataWKPAN)
        this.amountDOL.add(Parameter.RSAKeyIDWM)
        this.amountDOL.add(Parameter.TransactionCurrencyCode)
        // -- Contactless Online Authorization Host DOL configuration
        this.contactlessOnlineDOLList.add(Parameter.ApplicationInterchangeProfile)
        this.contactlessOnlineDOLList.add(Parameter.DedicatedFileName)
        this.contactlessOnlineDOLList.add(Parameter.IssuerAuthenticationData)
        this.contactlessOnlineDOLList.add(Parameter.TerminalVerificationResults)
        this.contactlessOnlineDOLList.add(Parameter.TransactionDate)
        this.contactlessOnlineDOLList.add(Parameter.TransactionType)
        this.contactlessOnlineDOLList.add(Parameter.TransactionCurrencyCode)
        this.contactlessOnlineDOLList.add(Parameter.PANSequenceNumber)
        this.contactlessOnlineDOLList.add(Parameter.AmountAuthorizedNumeric)
        this.contactlessOnlineDOLList.add(Parameter.AmountOtherNumeric)
        this.contactlessOnlineDOLList.add(Parameter.TerminalApplicationVersionNumber)
        this.contactlessOnlineDOLList.add(Parameter.IssuerApplicationData)
        this.contactlessOnlineDOLList.add(Parameter.TerminalCountryCode)
        this.contactlessOnlineDOLList.add(Parameter.InterfaceDeviceSerialNumber)
        this.contactlessOnlineDOLList.add(Parameter.ApplicationCryptogram)
        this.contactlessOnlineDOLList.add(Parameter.CryptogramInformationData)
        this.contactlessOnlineDOLList.add(Parameter.TerminalCapabilities)
        this.contactlessOnlineDOLList.add(Parameter.CardholderVerificationMethodResult)
        this.contactlessOnlineDOLList.add(Parameter.TerminalType)
        this.contactlessOnlineDOLList.add(Parameter.ApplicationTransactionCounter)
        this.contactlessOnlineDOLList.add(Parameter.UnpredictableNumber)
        this.contactlessOnlineDOLList.add(Parameter.TransactionSequenceCounter)
        this.contactlessOnlineDOLList.add(Parameter.TransactionCategoryCode)
        this.contactlessOnlineDOLList.add(Parameter.IssuerScriptResultsForProcessor)
        this.contactlessOnlineDOLList.add(Parameter.FormFactorIndicator)
        this.contactlessOnlineDOLList.add(Parameter.CustomerExclusiveData)
        // -- Track data
        this.contactlessOnlineDOLList.add(Parameter.PAN)
        this.contactlessOnlineDOLList.add(Parameter.Track2EquivalentData)
        // -- CVM data
        this.contactlessOnlineDOLList.add(Parameter.CVMOUTresult)
        this.contactlessOnlineDOLList.add(Parameter.ApplicationExpirationDate)
        this.contactlessOnlineDOLList.add(Parameter.AuthorizationResponseCode)
        // -- Others
        this.contactlessOnlineDOLList.add(Parameter.TransactionStatusInformation)
        this.contactlessOnlineDOLList.add(Parameter.TransactionTime)

        // -- Response to User Interface DOL
        this.contactlessResponseDOLList.add(Parameter.ApplicationInterchangeProfile)
        this.contactlessResponseDOLList.add(Parameter.DedicatedFileName)
        this.contactlessResponseDOLList.add(Parameter.IssuerAuthenticationData)
        this.contactlessResponseDOLList.add(Parameter.TerminalVerificationResults)
        this.contactlessResponseDOLList.add(Parameter.TransactionDate)
        this.contactlessResponseDOLList.add(Parameter.TransactionType)
        this.contactlessResponseDOLList.add(Parameter.TransactionCurrencyCode)
        this.contactlessResponseDOLList.add(Parameter.PANSequenceNumber)
        this.contactlessResponseDOLList.add(Parameter.AmountAuthorizedNumeric)
        this.contactlessResponseDOLList.add(Parameter.AmountOtherNumeric)
        this.contactlessResponseDOLList.add(Parameter.TerminalApplicationVersionNumber)
        this.contactlessResponseDOLList.add(Parameter.IssuerApplicationData)
        this.contactlessResponseDOLList.add(Parameter.TerminalCountryCode)
        this.contactlessResponseDOLList.add(Parameter.InterfaceDeviceSerialNumber)
        this.contactlessResponseDOLList.add(Parameter.ApplicationCryptogram)
        this.contactlessResponseDOLList.add(Parameter.CryptogramInformationData)
        this.contactlessResponseDOLList.add(Parameter.TerminalCapabilities)
        this.contactlessResponseDOLList.add(Parameter.CardholderVerificationMethodResult)
        this.contactlessResponseDOLList.add(Parameter.TerminalType)
        this.contactlessResponseDOLList.add(Parameter.ApplicationTransactionCounter)
        this.contactlessResponseDOLList.add(Parameter.UnpredictableNumber)
        this.contactlessResponseDOLList.add(Parameter.TransactionSequenceCounter)
        this.contactlessResponseDOLList.add(Parameter.TransactionCategoryCode)
        this.contactlessResponseDOLList.add(Parameter.IssuerScriptResultsForProcessor)
        this.contactlessResponseDOLList.add(Parameter.FormFactorIndicator)
        this.contactlessResponseDOLList.add(Parameter.CustomerExclusiveData)
        // -- Track data
        this.contactlessResponseDOLList.add(Parameter.PAN)
        this.contactlessResponseDOLList.add(Parameter.Track2EquivalentData)
        // -- CVM data
        this.contactlessResponseDOLList.add(Parameter.CVMOUTresult)
        this.contactlessResponseDOLList.add(Parameter.CertificationAuthorityPublicKeyIndex)
        // -- Others
        this.contactlessResponseDOLList.add(Parameter.TransactionStatusInformation)
        this.contactlessResponseDOLList.add(Parameter.TerminalDecisionafterGenerateAC)
        // -- Initialization commands
        this.commands.add(Command.ConfigureUserInterfaceOptions)
        this.commands.add(Command.ConfigureContactlessTransaction)
        this.commands.add(Command.ClearAIDsList)
        this.commands.add(Command.SubmitAIDsWithTLVDataList)
        this.commands.add(Command.SubmitContactlessAIDsList)
        this.commands.add(Command.ClearPublicKeys)
        this.commands.add(Command.SubmitPublicKey)
        this.commands.add(Command.ConfigureAmountDOLData)
        this.commands.add(Command.ConfigureContactlessOnlineDOLData)
        this.commands.add(Command.ConfigureContactlessResponseDOLData)
        this.commands.add(Command.GetFirmwareChecksumInfo)
        this.commands.add(Command.EMVStartTransaction)

        // Construction fails with a NullPointerException when the platform object has no device
        // manager.
        this.manager = pinpadMultiplatform.deviceManager!!
        this.context = pinpadMultiplatform.context

        this.available = ArrayList()
        this.publicKeys = ArrayList()
        // Receives this controller as its listener. It is built after every other val in init has
        // been assigned.
        this.state = CardStateMachine(this)

    }

    /**
     * Drops the pending output handlers, so any later buildOutput call builds a result but
     * delivers it to no one. The commands, DOL lists and publicKeys are kept, while available is
     * emptied.
     */
    fun release() {

        available.clear()
        gcrOutputHandler = null
        gocOutputHandler = null
        fncOutputHandler = null
    }


    private fun amount(): Long {

        // An empty amount counts as zero. Otherwise the string must be a decimal integer, e.g.
        // "1050" gives 1050. Anything else, including a decimal point or separators, makes toLong
        // throw NumberFormatException.
        return if (amount.isEmpty()) 0 else amount.toLong()
    }



    /**
     * Delivers the result for one of the three functions to its pending handler, and drops that
     * handler from the controller.
     */
    private fun buildOutput(func: String, res: Int) {

        Logger.d(TAG, "buildOutput - begin - $func  $res")
        var output: PinpadOutput? = null
        var handler: PinpadOutputHandler? = null
        var format: Format? = null

        // Any func other than "GCR", "FNC" or "GOC" leaves handler and format null. The guarded
        // block below is then skipped, so nothing is built or delivered and only the begin line is
        // logged.
        when (func) {

            "GCR" -> {
                handler = gcrOutputHandler
                // Reading gcrOutFormat throws UninitializedPropertyAccessException if it was never
                // assigned. This read happens even when res is non-zero and the format text is not
                // used.
                format = gcrOutFormat
                // Cleared before the result is delivered, so a handler gets at most one result. A
                // second buildOutput for the same function finds null and delivers nothing.
                gcrOutputHandler = null
            }

            "FNC" -> {
                handler = fncOutputHandler
                format = fncOutFormat
                fncOutputHandler = null
            }

            "GOC" -> {
                handler = gocOutputHandler
                format = gocOutFormat
                gocOutputHandler = null
            }
        }

        if (func == "GCR" || func == "FNC" || func == "GOC") {


            // A zero result carries the formatted output string. Any other code is reported alone,
            // without format data.
            if (res == 0) {
                output = PinpadOutput(func, format!!.toString(), res)
            } else {
                output = PinpadOutput(func, res)
            }

            // With no registered handler the output is still built and logged, but it reaches no
            // one.
            if (handler != null)
                handler.onPinpadResult(output!!)

            Logger.d(TAG, "buildOutput - end - $func " +res + " "+output)
        }

    }

}
