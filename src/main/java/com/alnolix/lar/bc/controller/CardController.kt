/*
 * Drives one card transaction on a pinpad reader through three host requests: getCard reads the
 * card, goOnChip runs the chip or contactless decision, and finishChip completes it after the host
 * reply. Each request parses a fixed-layout input string, moves the CardStateMachine and queues
 * device commands in available. runNext sends the queued commands one at a time through
 * DeviceManagerMultiplatform, and each reply reaches onResponse, which fills output data objects
 * and calls runNext again. State changes come back through on, which makes buildOutput serialise
 * the GCR, GOC or FNC format to the handler saved for that request. prepare, run by getCard,
 * creates the output fields that later steps write into, so the three requests must come in that
 * order.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.controller.helper.DataConverter.Companion.convertHexToString
import com.alnolix.lar.bc.controller.helper.DataConverter.Companion.toFormattedStr
import com.alnolix.lar.bc.controller.helper.Math
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.kmp.DeviceConfigMultiplatform
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.RepeatedField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.controller.handlers.GoOnChipInitHandler
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Acts both as the listener of its own CardStateMachine, whose transitions arrive in on, and as
 * the device response handler, receiving onResponse and onProgress. Most fields hold
 * per-transaction state shared between the public entry points and those callbacks, so overlapping
 * requests would read and overwrite the same fields.
 */
class CardController (private val pinpadMultiplatform: PinpadMultiplatform, private var pinpadController: PinpadController,
                      private var table: TableController, private var callbacks: PinpadCallbacks)
    : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {



    /**
     * Read from PinpadState on every access and not cached, so prepare, parseCardData and
     * rebuildGetCardOutput each see the mode current at that moment. In secure mode track2 may
     * hold 40 characters instead of 37, and the PAN comes from the hex SwipedDataWKPAN value
     * instead of the plain PAN.
     */
    private val secure: Boolean
        get() = PinpadState.isSecureCommMode()

    /**
     * Mirrors the state machine's current status; GetCardResume.run reads it to skip all table
     * work once the transaction has been aborted.
     */
    val cardState: CardStateMachine.CardStatus
        get() = state.state

    /**
     * Cleared by getCard and set by onProgress when the CardInserted message arrives. Its only use
     * is choosing state error 70 over 84 when the reader reports NoMutuallySupportedAIDs.
     */
    private var isCardInserted: Boolean = false
    /**
     * Created by getCard with the parsed acquirer, type and filter. It runs at once when the table
     * timestamp matches; when getCard returned 20 it waits for resume(), which dereferences it
     * without a null check, so resume is only valid after getCard.
     */
    private var getCardResume: GetCardResume? = null

    /**
     * One handler per request kind. buildOutput reads the handler and sets the field to null
     * before delivering, so each request receives at most one result through buildOutput, and a
     * later output of the same kind with no new request goes nowhere.
     */
    private var gcrOutputHandler: PinpadOutputHandler? = null
    private var gocOutputHandler: PinpadOutputHandler? = null
    private var fncOutputHandler: PinpadOutputHandler? = null

    /**
     * Records the step the reader expects after a contactless getCard: EMVTransactionData,
     * EMVCompleteTransaction or EMVTransactionStop, chosen from the response type. goOnChip,
     * finishChip and the RawCommand and EMVTransactionStop replies branch on it for contactless
     * cards. prepare does not reset it.
     */
    private var nextClessCommand: Command? = null
    /**
     * Tells the RawCommand reply which request it belongs to: EMVStartTransaction for getCard,
     * EMVTransactionData for a contactless goOnChip. It has to be set before RawCommand is queued,
     * because onResponse chooses its branch from it.
     */
    private var lastCommand: Command? = null
    /**
     * The command runNext sent last. On a P2PEncryptionError reply it is queued again after
     * SelectE2EKey; any other failure reply sets it to null.
     */
    private var runningCommand: Command? = null

    /**
     * Derived in on from the error code of a failed getCard, using the companion constants, and
     * written into statusReadCardData by the next buildGetCardOutput or buildMagGetCardOutput,
     * because an error output carries only the code. prepare does not touch it, so it carries over
     * into the following transaction.
     */
    private var lastCardReadStatus: Int = 0

    /**
     * The table row matched to the card's AID during getCard. getEMVTransactionData reads the
     * terminal action codes from it with !!, so a chip goOnChip needs a getCard that matched a
     * row.
     */
    private var selectedAppId: AID? = null

    /**
     * Counts PIN retries reported through onProgress: reset on the first prompt and raised on
     * retry, last and failed prompts. buildGoOnChipOutput reports it capped at 9.
     */
    private var tryCount: Int = 0
    /**
     * Index into listOfLabelsToBeSelected of the chosen application, shown when final application
     * selection progress arrives. It is set by onAppSelected, or to 0 when a single table match is
     * selected without a menu.
     */
    private var selectedIndex: Int = 0
    /**
     * The EMVStartTransaction response type saved when missing tags force a RawCommand first. The
     * raw reply uses it to make the state step that was put off, and rebuildGetCardOutput uses it
     * to decide whether applications with CTLSMODE "0" may match.
     */
    private var lastResponseType: ResponseType? = null

    /**
     * Tag-to-value overrides parsed by changeParameter. They are merged last into the maps from
     * getEMVTransactionData and getEMVCompleteTransaction, overwriting computed entries.
     * buildGetCardOutput and the host-communication path of getEMVCompleteTransaction set it back
     * to null.
     */
    private var changeParameters: Map<Parameter, Any>? = null

    /**
     * Tags the host asked for in the current goOnChip or finishChip. filterTlvData copies only
     * these from the device TLV data and appends any it did not find to tagsToGet.
     */
    private lateinit var requestedTags: Set<String>
    /**
     * Parallel to listOfAidsToBeSelected: the same index names the same application, and
     * onAppSelected and onProgress index them with the selection.
     */
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private lateinit var listOfAidsToBeSelected: ArrayList<String>
    /**
     * Concatenated hex tags still to be read with a raw command. Each GetCard output build
     * replaces it with a fresh builder before appending the tags of missing values, the
     * EMVTransactionData reply clears it, and tagCommand wraps it into the raw command text.
     */
    private lateinit var tagsToGet: StringBuilder

    // Dynamic data
    private val amountDOL: MutableList<Parameter>
    /**
     * Sent with ConfigureContactlessOnlineDOLData; init fills it and nothing changes it
     * afterwards.
     */
    private val contactlessOnlineDOLList: MutableList<Parameter>
    /**
     * Sent with ConfigureContactlessResponseDOLData. init fills it, and reconfigClessResponseDOL
     * replaces its contents with the host's finish tags before a contactless completion.
     */
    private val contactlessResponseDOLList: MutableList<Parameter>
    /**
     * Rebuilt by configureOnlineDOL on every chip goOnChip and sent with ConfigureOnlineDOLData.
     */
    private var onlineDOLList: MutableList<Parameter>
    /**
     * Rebuilt for each chip goOnChip and chip finishChip, then sent with ConfigureResponseDOLData.
     */
    private val responseDOLList: MutableList<Parameter>
    /**
     * Full initialization sequence, queued only when the firmware checksum reply does not match
     * the stored checksum.
     */
    private val commands: MutableList<Command>

    // Output formats
    private lateinit var gcrOutFormat: Format
    /**
     * Created by prepare. goOnChip and the reply handlers write only into the data objects behind
     * it, and buildOutput serialises it on success.
     */
    private lateinit var gocOutFormat: Format
    private lateinit var fncOutFormat: Format

    // Out field for GCR format
    private lateinit var hasSignatureData: DataNumber
    /**
     * Receives lastCardReadStatus whenever a GetCard output is built.
     */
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
    /**
     * Encrypted PIN block and its KSN, both hex, filled from OnlinePINBlock and OnlinePINSMID;
     * when the reader returns none they keep the padding from prepare.
     */
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private lateinit var finalDecisionData: DataNumber
    /**
     * Although declared among the GOC fields, it belongs to the GCR format and is filled from
     * PANSequenceNumber.
     */
    private lateinit var appPANSeqNumberData: DataNumber

    // in field for GOC format
    private lateinit var gocInTagsField: DynamicField
    /**
     * Set by goOnChip and read by continueGoOnChip, which may run after goOnChip has returned,
     * from onGoOnChipInitResponse, so they are kept as fields rather than locals.
     */
    private lateinit var gocInTagsOptField: DynamicField

    //Out field for GOC format
    private lateinit var gocOutTagsField: DynamicField


    // Out field for FNC format
    private lateinit var fncOutTagsSizeData: DataNumber

    // in field for FNC format
    private var fncInIssuerScriptField: String = ""

    // Out field for FNC format
    private lateinit var fncOutIssuerScriptField: DynamicField
    /**
     * Built by prepare with fncOutTagsSizeData as its three-digit size. It is filled either by
     * buildFinishOutput from filtered TLV data or by a RawCommand reply with the raw bytes.
     */
    private lateinit var fncOutTagsField: DynamicField


    // in fields
    private var acquirerId: String = ""
    /**
     * Table timestamp from the GCR input, compared with the stored table and passed to PinpadState
     * when it does not match.
     */
    private var timestamp: String = ""
    /**
     * Twelve-digit amount string from getCard, replaced by goOnChip for chip cards. amount()
     * converts it to a number, and configureTransaction sends it in numeric and binary form.
     */
    private var amount: String = ""
    private var amountOtherData: String = ""
    /**
     * Holds goOnChip inputs exactly as received; getEMVTransactionData reads these when
     * EMVTransactionData is sent, which may be after goOnChip has returned.
     */
    private var isInBlackListData: String = ""
    private var goOnlineData: String = ""
    private var riskManagementData: String = ""
    private var terminalFloorLimitData: String = ""
    private var targetPercentData: String = ""
    private var thresholdValueData: String = ""
    private var maximumTargetPercentageData: String = ""
    /**
     * Saved by finishChip. getEMVCompleteTransaction and buildFinishOutput treat "0" differently
     * from every other value, choosing the online result and the decision rules from it.
     */
    private var comHostStatusData: String = ""
    private var authResponseCodeData: String = ""

    /**
     * Date and time from the GCR input, used only in the EMVStartTransaction configuration.
     */
    private var transDate: String = ""
    private var transTime: String = ""

    /**
     * Comes from the last GCR input character, where only "1" enables it, and GetCardResume may
     * then turn it off through table.canEnableCless. While false, runNext skips every contactless
     * configuration command and configureTransaction sends a contactless limit of all zeros.
     */
    private var isClessEnabled : Boolean = true

    /**
     * Queue of commands waiting for runNext; next() takes from the front and the handlers add to
     * the back.
     */
    private val available: MutableList<Command>
    private val manager: DeviceManagerMultiplatform
    /**
     * Passed to DeviceConfigMultiplatform to load and store the configuration checksum.
     */
    private val context : Any?
    private val publicKeys: MutableList<PublicKey>
    /**
     * Owned by this controller; every transition it reports comes back through on.
     */
    private val state: CardStateMachine
    /**
     * Raised by GetCardResume.run just before it requests the firmware checksum. The reply that
     * finds it set decides which commands to queue and lowers it; any later checksum reply, such
     * as the one from GetFirmwareChecksumInfo inside the full queue, stores the checksum instead.
     */
    private var isInitializing: Boolean = false

    companion object {

        private val TAG = "CardController"

        /**
         * Matched as a substring of onProgress's additional message to show the label of the
         * selected application.
         */
        private const val FINAL_APPLICATION_SELECTION = "EMVFinalApplicationSelection"

        /**
         * Values for lastCardReadStatus, chosen in on from the error code of a failed getCard.
         */
        private const val CARD_READ_SUCCESS = 0
        private const val CARD_SWIPED = 1
        private const val CARD_INSERTED = 2
    }

    /**
     * Fills the fixed DOL lists and the full command list once. These lists live as long as the
     * controller; later code only rebuilds onlineDOLList, responseDOLList and
     * contactlessResponseDOLList.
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
        // Tags the device returns with the start-transaction reply, configured by
        // ConfigureAmountDOLData. buildGetCardOutput reads several of them, such as PAN,
        // IssuerCountryCode and ServiceCode, and appends the tag of each one it does not find to
        // tagsToGet.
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
        // Tags returned when a contactless card goes to online authorisation, configured by
        // ConfigureContactlessOnlineDOLData.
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
        // Starting contents of the contactless response DOL; reconfigClessResponseDOL replaces
        // them during a contactless finishChip.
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
        // Order matters: AIDs and keys are cleared before new ones are submitted, the DOLs are set
        // before the transaction starts, and GetFirmwareChecksumInfo follows all configuration, so
        // its reply, arriving with isInitializing already false, stores the new checksum before
        // EMVStartTransaction is sent.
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

        // Construction throws a NullPointerException when the platform object has no device
        // manager.
        this.manager = pinpadMultiplatform.deviceManager!!
        this.context = pinpadMultiplatform.context

        this.available = ArrayList()
        this.publicKeys = ArrayList()
        // The state machine is given this controller as listener, so its transitions call on.
        this.state = CardStateMachine(this)

    }

    /**
     * Drops queued commands and all output handlers, so replies that still arrive cannot deliver a
     * result. It neither changes the state machine nor cancels the device command.
     */
    fun release() {

        available.clear()
        gcrOutputHandler = null
        gocOutputHandler = null
        fncOutputHandler = null
    }


    /**
     * An empty string gives 0 and "000000001500" gives 1500; text that is not a number throws
     * NumberFormatException to the caller.
     */
    private fun amount(): Long {

        return if (amount.isEmpty()) 0 else amount.toLong()
    }



    /**
     * Delivers the result of one request kind: it takes that kind's handler and format and nulls
     * the handler field before sending. An unknown func does nothing. With no handler stored, the
     * output is built and logged but not delivered.
     */
    private fun buildOutput(func: String, res: Int) {

        Logger.d(TAG, "buildOutput - begin - $func  $res")
        var output: PinpadOutput? = null
        var handler: PinpadOutputHandler? = null
        var format: Format? = null

        when (func) {

            "GCR" -> {
                handler = gcrOutputHandler
                format = gcrOutFormat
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


            // A success serialises the whole format as the data objects hold it now; a failure
            // such as res 40 sends only the function name and the code.
            if (res == 0) {
                output = PinpadOutput(func, format!!.toString(), res)
            } else {
                output = PinpadOutput(func, res)
            }

            if (handler != null)
                // output is set by both branches above, so the !! cannot fail here.
                handler.onPinpadResult(output!!)

            Logger.d(TAG, "buildOutput - end - $func " +res + " "+output)
        }

    }

    /**
     * Resets the per-transaction inputs and replaces every output data object and all three output
     * formats, so values from an earlier transaction do not reach the next output. Only getCard
     * calls it, and every build function relies on the lateinit fields it creates.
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
        // The width matches the maxTr2Len cut in parseCardData and rebuildGetCardOutput, so a cut
        // track2 always fits.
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
        // Fixed "000" trailer of the GCR output.
        val getCardReservedData = DataNumber.N(3).putString("000")
        // Field order here is the GCR output layout: fixed fields are padded to their width, sized
        // fields carry their length, and track3 is fixed width in secure mode but sized otherwise.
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

        // One-digit GOC flags; buildGoOnChipOutput sets them from the cryptogram information and
        // the CVM result.
        transactionStatusData = DataNumber.N(1)
        hasSignatureData = DataNumber.N(1)
        isPinOfflineData = DataNumber.N(1)
        pinTryNumberData = DataNumber.N(1)
        isPinBlockedData = DataNumber.N(1)
        isPinOnlineData = DataNumber.N(1)
        encPinData = DataHex.H(16)
        ksnData = DataHex.H(20)
        gocOutTagsSizeData = DataNumber.N(3)
        // Tag data of the GOC output, prefixed by the three-digit size held in gocOutTagsSizeData;
        // build() later gives access to its data object for the bytes.
        gocOutTagsField = DynamicField(gocOutTagsSizeData)
        val getOnlineControlReservedData = DataNumber.N(3).putString("000")
        // The flags are zero-padded, so an unset flag serialises as "0"; the PIN block and KSN are
        // padded with '0' to 16 and 20 hex digits.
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

        // Set only by buildFinishOutput and by the contactless stop path of finishChip.
        finalDecisionData = DataNumber.N(1)
        issuerScriptSizeData = DataNumber.N(2)
        // Issuer script results go out prefixed by a two-digit size.
        fncOutIssuerScriptField = DynamicField(issuerScriptSizeData)
        val completeFunctionReservedData = DataNumber.N(3).putString("000")
        fncOutTagsSizeData = DataNumber.N(3)
        fncOutTagsField = DynamicField(fncOutTagsSizeData)
        // FNC output layout: decision digit, tag data with its size, issuer script data with its
        // size, then the "000" trailer.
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
     * when the card's table load has been started.
     */
    fun getCard(input: String, outputHandler: PinpadOutputHandler): Int {
        // Parses the GCR input, resets the output fields through prepare, compares the table
        // timestamp, then moves the state machine and either starts or defers the table load.
        Logger.d("CardController", "get - input: $input")
        //GetCard Before Execution
        // GCR_IN
        val acquirerIdData = DataNumber.N(2)
        val appTypeData = DataNumber.N(2)
        val initialAmountAuthData = DataNumber.N(12)
        val transDateData = DataNumber.N(6)
        val transTimeData = DataNumber.N(6)

        val timestampData = DataNumber.N(10)
        // Filter list: an N(2) count followed by that many pairs of two-digit acquirer and record
        // index. For example "02" + "0105" + "0107" gives the pairs (1,5) and (1,7).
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
        // Input layout in order: the six fixed fields take 2+2+12+6+6+10 = 38 characters before
        // the filter list, and the contactless flag is the last character.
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
        // Maps each acquirer to the set of its record indexes; with the example pairs it becomes
        // {1=[5, 7]}.
        val filter = HashMap<Int, HashSet<Int>>()

        var ret = 0
        try {
            // prepare runs inside the try, so a failure in it also returns 11.
            prepare()
            // feed throws on input that does not match the layout, which reaches the catch and
            // returns 11.
            gcrInFormat.feed(input)
            acquirerId = acquirerIdData.string
            timestamp = timestampData.string
            // A mismatch only records 20 and carries on, so the filter, amount, date, time and
            // contactless flag are still captured for a later resume.
            if (!table.compareTableTimestamp(timestamp, acquirerId)) {
                Logger.d("CardController", "get - PP_TABEXP")
                PinpadState.setTableExpired(timestamp = timestamp, tableId = acquirerId)
                // table expired
                ret = 20
            }
            Logger.d("CardController", "GetCard: acquirerIdData=$acquirerIdData appType=$appTypeData initialAmountAuthData=$initialAmountAuthData transDateData=$transDateData transTimeData=$transTimeData timestampData=$timestampData filterField=$filterField isClessEnabledData=$isClessEnabledData")
            // Each repeated entry is a Format of two N(2) fields; entries for the same acquirer
            // share one HashSet, so a repeated pair counts once and pairs (3,1) and (3,2) give
            // {3=[1, 2]}.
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
            // Any value other than "1" disables contactless for this transaction.
            isClessEnabled = isClessEnabledData.string == "1"
            Logger.d("CardController", "get - isClessEnabled: $isClessEnabled")
        } catch (e: Exception) {
            Logger.e("CardController", "get (param problems): ", e)
            return 11
        }

        // Both state checks come after parsing and return 10 before the handler is stored, so such
        // a call produces no GCR output.
        if (!state.clear()) {
            Logger.d("CardController", "get !state.clear()")
            return 10
        }
        if (!state.startGetCard()) {
            Logger.d("CardController", "get !state.startGetCard()")
            return 10
        }
        // Stored only once the state machine has accepted getCard; buildOutput consumes it with
        // the first GCR result.
        gcrOutputHandler = outputHandler
        isCardInserted = false
        // For an expired table the state machine is moved to its expired status and table loading
        // is deferred; GetCardResume is still created so that resume() can carry on later.
        if (ret == 20) {
            Logger.d("CardController", "get - Setting state to \"expired\"")
            state.expired()
            PinpadState.setTableExpired(timestamp = timestamp, tableId = acquirerId)
        }
        Logger.d("CardController", "get - Create GetCardResume")
        getCardResume =
            GetCardResume(
                acquirerId = acquirerId,
                type = appTypeData.int,
                filter = filter
            )
        // Starts the table load and the checksum request; the device replies then drive the rest
        // through onResponse.
        if (ret == 0) {
            getCardResume!!.run()
        }
        Logger.d("CardController", "get - ret = $ret")
        return ret
    }

    /**
     * Continues a getCard that returned 20. If the state machine accepts resume, the saved
     * GetCardResume runs; otherwise the GCR handler, if present, receives code 10 directly,
     * without going through on.
     */
    fun resume() {
        Logger.d(TAG, "resume - begin")
        val ret = if (state.resume()) {
            Logger.d(TAG, "resume - Execute getCardResume.run()")
            getCardResume!!.run()
            0
        } else {
            Logger.d(TAG, "resume - Execute getCardResume.run()")
            10
        }

        Logger.d(TAG, "resume - ret = $ret")

        if (ret != 0) {
            // The handler field is not nulled on this path, so a later GCR output still reaches
            // it.
            gcrOutputHandler?.onPinpadResult(PinpadOutput("GCR", ret))
        }
    }

    /**
     * Requires a state that accepts startGoOnChip. It parses the sixteen GOC parameters, checks
     * the amount, stores the risk inputs and, for cards that are not contactless, starts
     * pinpadController.init before continueGoOnChip queues the device commands. It returns 10 when
     * the state refuses, 11 on a parse failure or amount mismatch, an init code, or 0 once the
     * work has started.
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
        // Kept in fields because continueGoOnChip may run later, from onGoOnChipInitResponse.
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
        // The working key value itself never reaches the log.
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
            // Contactless and magnetic cards were already processed with the getCard amount, so
            // the new value must be the same string, e.g. "000000001000" against "000000001000"; a
            // chip card adopts the new value, which getEMVTransactionData then sends.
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

        // Stored before init or any command is sent, so an error raised by either reaches it
        // through on.
        gocOutputHandler = outputHandler

        // Contactless cards skip pinpadController.init and go straight to continueGoOnChip.
        if (state.cardType != CardStateMachine.CardType.CLESS) {
            val init = pinpadController.init(
                0,
                keyIndex.string,
                encryptMode.int,
                workingKey.string,
                pinpadMultiplatform.keyLocatorMapping,
                GoOnChipInitHandler(),
            )
            // An init result of 0 continues at once. A result of 1 returns 0 without continuing
            // here, leaving continueGoOnChip to its only other caller, onGoOnChipInitResponse. Any
            // other value is returned as the GOC result code.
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

    /**
     * Continues goOnChip once pinpad init answers. An Error response code moves the state machine
     * to error 10, which on turns into a GOC output with that code; any other code queues the chip
     * or contactless commands.
     */
    fun onGoOnChipInitResponse(data: Map<Parameter, Any>) {
        val responseCode = ResponseCode.valueOf(data[Parameter.ResponseCode]?.toString() ?: "")
        if (responseCode == ResponseCode.Error) {
            state.error(10)
        } else {
            continueGoOnChip()
        }
    }

    /**
     * Queues the device commands of goOnChip for the card type found by getCard, then starts
     * runNext. Chip cards get an online DOL from the host tags, a three-entry response DOL and
     * EMVTransactionData. Contactless cards did their processing during getCard, so only the
     * requested tags are read with a raw command. It returns 10 when the contactless step cannot
     * be served and 0 otherwise, even after reporting an error to the state machine.
     */
    private fun continueGoOnChip(): Int {
        Logger.d(TAG, "gocInTagsField: ${gocInTagsField.data}")
        Logger.d(TAG, "gocInTagsOptField: ${gocInTagsOptField.data}")
        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                // Also sets requestedTags, which filterTlvData applies to the EMVTransactionData
                // reply.
                configureOnlineDOL(gocInTagsField.data.toString(), gocInTagsOptField.data.toString())
                // Reset to the three entries every time, dropping tags kept from an earlier
                // finishChip.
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
                // A contactless card whose reader still expects EMVTransactionData is refused with
                // 10.
                if (nextClessCommand == Command.EMVTransactionData) {
                    return 10
                }
                if (nextClessCommand == Command.EMVCompleteTransaction || nextClessCommand == Command.EMVTransactionStop) {
                    // Required tags followed by optional tags, both as hex; tagCommand turns this
                    // text into the raw command.
                    tagsToGet = StringBuilder(gocInTagsField.data.toString())
                        .append(gocInTagsOptField.data.toString())
                    // Makes the RawCommand reply take a goOnChip branch in onResponse.
                    lastCommand = Command.EMVTransactionData
                    available.add(Command.RawCommand)
                    // When the reader has already reached its final step, a stop follows the raw
                    // read; that reply, arriving in START_GO_ON_CHIP with this nextClessCommand,
                    // completes goOnChip offline.
                    if (nextClessCommand == Command.EMVTransactionStop) {
                        available.add(Command.EMVTransactionStop)
                    }
                    runNext()
                } else {
                    return 10
                }
            }
            else -> {
                // Reached for a magnetic card or no card type; on then sends a GOC output with
                // code 10.
                state.error(10)
            }
        }
        return 0
    }

    /**
     * Finishes a transaction after the host reply; the state machine must accept finish first.
     * Chip cards queue the response DOL, EMVCompleteTransaction and EMVTransactionStop.
     * Contactless cards either do the same with the contactless DOL or, when the reader has
     * already stopped, decide at once. It returns 10 on refusal or an unsupported contactless step
     * and 0 otherwise.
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

        fields.feed(input)
        Logger.d(
            TAG,
            "finish - comHostStatusData: $comHostStatus - issuerTypeData: $issuerType - authResponseCodeData: $authResponseCode - fncInIssuerScriptField: $fncInIssuerScriptField - fncInIssuerSpecField: $fncInIssuerSpecField - fncInTagsField: $fncInTagsField"
        )

        // Stored before any branch, so every result sent through on reaches it, including the one
        // from state.success below.
        fncOutputHandler = outputHandler

        when (state.cardType) {
            CardStateMachine.CardType.CHIP -> {
                // Replaces requestedTags with the finish tags, which buildFinishOutput then
                // filters against.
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
                        // The decision was built during getCard and is overwritten with 2 when
                        // host communication was not "0" or the code was not "00", e.g.
                        // comHostStatus 1 or code "05"; otherwise finalDecisionData keeps its
                        // value.
                        if (comHostStatus.int != 0 || authResponseCode.string != "00") {
                            finalDecisionData.putInt(2)
                        }
                        // When the state machine reports FINISH to SUCCESS, on sends the FNC
                        // output with code 0.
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

        // Saved for getEMVCompleteTransaction, which builds its map only when runNext reaches
        // EMVCompleteTransaction.
        this.comHostStatusData = comHostStatus.string
        this.authResponseCodeData = authResponseCode.string
        this.fncInIssuerScriptField = fncInIssuerScriptField.data.toString()

        runningCommand = Command.EMVCompleteTransaction
        runNext()

        return 0
    }

    /**
     * Builds one ApplicationIdentifier per table row whose AID is longer than 10 hex characters,
     * using the first 10 as RID and the rest as index. Each carries terminal data as a hex TLV
     * string; the contactless variant adds its limits and contactless action codes, and rows with
     * CTLSMODE "0" stay out of the contactless set. Results are collected in a hash set.
     */
    private fun configureAIDList(isCless: Boolean): Set<ApplicationIdentifier> {
        val aidList = hashSetOf<ApplicationIdentifier>()
        val table = table.applicationIdentifiers() ?: listOf<AID>()
        for (aid in table) {
            val aidICC = aid.AID
            // A null AID, or one of 10 characters or fewer, is skipped, so the substrings below
            // always have text after the RID.
            if ((aidICC?.length ?: 0) <= 10) continue
            val rid = aidICC?.substring(0, 10) ?: ""
            val index = aidICC?.substring(10) ?: ""

            // Missing versions count as "0000". Sorted descending as strings, minAidVersion takes
            // the highest and maxAidVersion the lowest one that is not "0000": "0002", null,
            // "0001" sort to [0002, 0001, 0000], giving minAidVersion "0002" and maxAidVersion
            // "0001". With no version at all, both are "0000".
            val appVersions = arrayListOf(
                aid.APPVER1 ?: "0000",
                aid.APPVER2 ?: "0000",
                aid.APPVER3 ?: "0000"
            ).sortedByDescending { it }

            val minAidVersion = appVersions[0]
            val maxAidVersion = appVersions.filter { it != "0000" }.let { it.lastOrNull() ?: "0000" }

            // Each append adds a tag, a one-byte length and a value padded to that length in hex,
            // e.g. a TRMCNTRY of "76" becomes "0076" after "9F1A02". Fields read with !! must be
            // present in the table row, or the loop throws.
            var emvData = StringBuilder()
            emvData.append("9F01060000000000")
            emvData.append(aid.ACQ)
            emvData.append("9F1A02")
            emvData.append(DataConverter.toFormattedStr('0', 4, aid.TRMCNTRY!!.toLong()))
            emvData.append("5F2A02")
            emvData.append(DataConverter.toFormattedStr('0', 4, aid.TRMCURR!!.toLong()))
            emvData.append("5F3601")
            emvData.append(DataConverter.toFormattedStr('0', 2, aid.TRMCURREXP!!.toLong()))
            emvData.append("9F160F")
            emvData.append(DataConverter.toHex(aid.MERCHID!!))
            emvData.append("9F1502")
            emvData.append(aid.MCC)
            emvData.append("9F1C08")
            emvData.append(DataConverter.toHex(aid.TRMID!!))
            emvData.append("9F3303")
            emvData.append(aid.TRMCAPAB!!)
            emvData.append("9F4005")
            emvData.append(aid.ADDTRMCP)
            emvData.append("9F3501")
            emvData.append(aid.TRMTYPE)
            emvData.append("9F5301")
            emvData.append(DataConverter.toHex(aid.TCC!!))

            // The contactless branch needs a contactless call and a CTLSMODE other than "0"; a
            // contact call always takes the next branch, and a contactless call for a CTLSMODE "0"
            // row yields null and adds nothing.
            val appIdentifier = if (isCless && aid.CTLSMODE != "0") {
                Logger.d("CardController", "Cless AID: $aidICC")
                val floorLimit = aid.CTLSFLRLIM ?: ""
                val cvmLimit = aid.CTLSCVMLIM ?: ""
                val txnLimit = aid.CTLSTRNLIM ?: ""
                val termCaps = aid.TRMCAPAB
                Logger.d("CardController", "floorLimit: $floorLimit, cvmLimit: $cvmLimit, txnLimit: $txnLimit, termCaps: $termCaps")

                // Contactless action codes and fixed values follow. The DF6C value is written as
                // "DF6C02000" and completed by the one digit chosen from CTLSMODE below, e.g.
                // CTLSMODE "5" gives "DF6C020004".
                emvData.append("DF0305")
                    .append(aid.CTLSTACDEF)
                    .append("DF0405")
                    .append(aid.CTLSTACDEN)
                    .append("DF0505")
                    .append(aid.CTLSTACONL)
                    .append("DF0704000003E8")
                    .append("DF080114")
                    .append("DF090150")
                    .append("DF6C02000")

                // Last digit of the DF6C value, derived from CTLSMODE
                when (aid.CTLSMODE) {
                    "0" -> "0"
                    "1", "2" -> "3"
                    "3", "4" -> "2"
                    "5", "6" -> "4"
                    "7" -> "7"
                    "8", "9" -> "6"
                    else -> "0"
                }.apply {
                    emvData.append(this)
                }

                // Modes "3" and "4" add two more TLVs, whose values depend on whether APPTYPE is
                // "01".
                if (aid.CTLSMODE == "3" || aid.CTLSMODE == "4") {
                    Logger.d("CardController", "Adding tags for PayPass")
                    emvData.append("DF84020108")
                    if (aid.APPTYPE == "01") {
                        emvData.append("DF84010160")
                            .append("9F1D086C7A800000000000")
                    } else {
                        emvData.append("DF84010140")
                            .append("9F1D084C7A800000000000")
                    }
                }
                Logger.d("CardController", "AID: contactless tlvData $emvData")
                // The contactless constructor takes the floor, CVM and transaction limits, each an
                // empty string when the row has none.
                ApplicationIdentifier(rid, index, minAidVersion, maxAidVersion, "00", "01", floorLimit, cvmLimit, txnLimit, termCaps, emvData.toString())
            } else if (!isCless) {
                Logger.d("CardController", "Contact AID: $aidICC $rid $index $minAidVersion $maxAidVersion")
                emvData.append("DF0305")
                    .append(aid.TACDEF)
                    .append("DF0405")
                    .append(aid.TACDEN)
                    .append("DF0505")
                    .append(aid.TACONL)
                    .append("9F1B04")
                    .append(aid.FLRLIMIT)
                Logger.d("CardController", "AID: contact tlvData $emvData")
                // The contact constructor takes only the TLV data, which already holds the floor
                // limit under 9F1B.
                ApplicationIdentifier(rid, index, minAidVersion, maxAidVersion, "00", "01", emvData.toString())
            } else {
                null
            }
            appIdentifier?.also {
                Logger.d("CardController", "AID: $appIdentifier")
                aidList.add(it)
            }
        }
        return aidList
    }

    /**
     * Builds the EMVStartTransaction parameters from the first application row of the filtered
     * table plus the transaction amount, date and time. An empty table gives an empty map, which
     * runNext still sends. A missing or non-numeric amount or code throws NumberFormatException,
     * which runNext turns into state error 40; a missing !! field throws NullPointerException
     * instead.
     */
    private fun configureTransaction(): Map<Parameter, Any> {
        Logger.d("CardController", "configureTransaction - begin")
        val table = table.applicationIdentifiers()
        if (table.isNullOrEmpty()) return mapOf()
        val firstEntry = table[0]
        Logger.d("CardController", "configureTransaction Table: $firstEntry")
        val configuration = mutableMapOf<Parameter, Any>()
        configuration[Parameter.Command] = Command.EMVStartTransaction
        configuration[Parameter.TerminalCountryCode] =
            DataConverter.toFormattedStr('0', 4, firstEntry.TRMCNTRY!!.toLong())
        configuration[Parameter.TransactionCurrencyCode] = DataConverter.toFormattedStr('0', 4, firstEntry.TRMCURR!!.toLong())
        configuration[Parameter.TransactionCurrencyExponent] =
            DataConverter.toFormattedStr('0', 2, firstEntry.TRMCURREXP!!.toLong())
        configuration[Parameter.TerminalCapabilities] = firstEntry.TRMCAPAB!!
        configuration[Parameter.AdditionalTerminalCapabilities] = firstEntry.ADDTRMCP!!
        configuration[Parameter.TerminalType] = firstEntry.TRMTYPE!!
        configuration[Parameter.DefaultValueForTDOL] = firstEntry.TDOLDEF!!
        configuration[Parameter.DefaultValueForDDOL] = firstEntry.DDOLDEF!!
        configuration[Parameter.AmountAuthorizedNumeric] = amount
        // The amount also goes out as an eight-digit binary form built by toFormattedStr with 16
        // as its last argument, next to the twelve-digit numeric string as received.
        configuration[Parameter.AmountAuthorizedBinary] = DataConverter.toFormattedStr('0', 8, amount.toLong(), 16)
        configuration[Parameter.AmountOtherNumeric] =  "000000000000"
        configuration[Parameter.AmountOtherBinary] = "00000000"
        // Highest of the three version strings, with missing ones counting as "0000".
        val minAidVersion = arrayListOf(
            firstEntry.APPVER1 ?: "0000",
            firstEntry.APPVER2 ?: "0000",
            firstEntry.APPVER3 ?: "0000"
        ).sortedByDescending { it }.get(0)
        configuration[Parameter.TerminalApplicationVersionNumber] = minAidVersion
        configuration[Parameter.MerchantIdentifier] = DataConverter.toHex(firstEntry.MERCHID!!)
        configuration[Parameter.MerchantCategoryCode] = firstEntry.MCC!!
        configuration[Parameter.TerminalIdentification] = DataConverter.toHex(firstEntry.TRMID!!)
        configuration[Parameter.TerminalActionCodeDefault] = firstEntry.TACDEF!!
        configuration[Parameter.TerminalActionCodeDenial] = firstEntry.TACDEN!!
        configuration[Parameter.TerminalActionCodeOnline] = firstEntry.TACONL!!
        configuration[Parameter.TerminalFloorLimit] = firstEntry.FLRLIMIT!!
        configuration[Parameter.TransactionCategoryCode] = DataConverter.toHex(firstEntry.TCC!!)
        configuration[Parameter.AuthorizationResponseCodeList] = "59315A3159325A3259335A333030303530313034"
        configuration[Parameter.TransactionTime] = transTime
        configuration[Parameter.TransactionDate] = transDate
        configuration[Parameter.ExtraProgressMessageFlag] = "01"
        configuration[Parameter.POSEntryMode] = "00"
        // The contactless limit is all F digits while contactless stays enabled and all zeros
        // otherwise.
        if (isClessEnabled) {
            configuration[Parameter.OverallContactlessTransactionLimit] = "FFFFFFFF"
        } else {
            configuration[Parameter.OverallContactlessTransactionLimit] = "00000000"
        }

        configuration[Parameter.OnlinePINBlockFormat] = "00"

        // Falls back to "00010001" when the pinpad controller finds no contactless PIN key
        // locator.
        val clssPinKeyLocator = pinpadController.getClssPinKeyLocator(pinpadMultiplatform.keyLocatorMapping)
        configuration[Parameter.OnlinePINKeyLocator] = clssPinKeyLocator ?: "00010001"

        configuration[Parameter.TransactionType] = "00"
        Logger.d("CardController", "configureTransaction - end - $configuration")

        return configuration
    }

    /**
     * A substring that stops at the end of the string instead of throwing, e.g. ("9F1A", 2, 4)
     * gives "1A"; a start past the end still throws.
     */
    private fun lengthSubString(myString: String, start: Int, length: Int): String {
        return myString.substring(start, Math.min(length + start, myString.length))
    }

    /**
     * Tests only the first byte: "9F" is 0x9F, whose low five bits are 0x1F, so the tag takes two
     * bytes, while "5A" does not. Callers here therefore read at most two tag bytes.
     */
    private fun tagHasTwoBytes(tag: String): Boolean {
        val tagByte = lengthSubString(tag, 0, 2).toInt(16)
        // ISO/IEC 8825-1 : A tag is in 2 bytes long if the first 5 bits of its first byte are all ON (0x1F)
        return (tagByte and 0x1F) == 0x1F
    }

    /**
     * Splits a concatenated hex tag list into tags, e.g. "5A9F1A5F24" gives [5A, 9F1A, 5F24]. The
     * input must consist of whole tags in pairs of hex digits; a trailing single digit or an
     * incomplete tag throws StringIndexOutOfBoundsException, and text that is not hex throws
     * NumberFormatException.
     */
    private fun parseListOfEMVTags(psTags: String): MutableList<String> {
        Logger.d("CardController", "parseListOfEMVTags - Begin - psTags: $psTags")
        val tags = mutableListOf<String>()

        var currTag: String
        var pos: Int = 0

        while (pos < psTags.length) {
            // Reads two characters as one byte, advancing pos once for each character.
            currTag = psTags[pos++].toString() + psTags[pos++]
            if ((currTag.toInt(16) and 0x1F) == 0x1F) {
                // ISO/IEC 8825-1 :  A tag is in 2 bytes long if the first 5 bits of its first byte are all ON and continues as long as
                // its subsequent byte has its highest bit with value 1
                var nextByte: String
                do {
                    nextByte = psTags[pos++].toString() + psTags[pos++]
                    currTag += nextByte
                } while ((nextByte.toInt(16) and 0x80) > 0)
            }
            tags.add(currTag)
        }
        Logger.d("CardController", "parseListOfEMVTags - End - tags: $tags")
        return tags
    }

    // Remove from list the tag 9F66, 9F6C and 9F6E
    private fun removeCLESSTags(tags: MutableList<String>) {
        // Every copy of these tags is removed, not only the first.
        tags.removeAll { it == "9F66" || it == "9F6C" || it == "9F6E" }

        Logger.d("CardController", "Removing 9F66, 9F6C and 9F6E: $tags")
    }

    /**
     * Builds the chip online DOL from the host's required and optional tag lists. requestedTags is
     * taken from the host tags alone, before the fixed entries are appended, so those extras reach
     * the device but filterTlvData leaves them out of the GOC output unless the host asked for
     * them. Tags with no Parameter stay in requestedTags but do not enter the DOL.
     */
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
        removeCLESSTags(allTags)
        requestedTags = HashSet(allTags)
        onlineDOLList.clear()
        for (t in allTags) {
            val p = Parameter.getEnumByTag(t)
            if (p != null) {
                onlineDOLList.add(p)
            }
        }
        // Each fixed entry is added only when absent, so these appends create no duplicates;
        // buildGoOnChipOutput reads the PIN block, KSN and CVM result from the reply that this DOL
        // shapes.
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

    /**
     * Builds the EMVTransactionData parameters from the goOnChip inputs and the selected table
     * row. Risk values are sent only when riskManagementData contains "1", zeros otherwise.
     * changeParameters overrides are applied after these, but before the PIN key locator and block
     * format, so those two cannot be overridden.
     */
    private fun getEMVTransactionData(): Map<Parameter, Any> {
        Logger.d(TAG, "getEMVTransactionData - begin")
        val res = HashMap<Parameter, Any>()
        val aid = selectedAppId!!
        var cardIsInTheHotlist = "0"
        // Prefixed with "0" to make two digits, e.g. "1" becomes "01".
        cardIsInTheHotlist += isInBlackListData

        var terminalFloorLimit = "00000000"
        var targetPercentage = "00"
        var thresholdValue = "00000000"
        var maximumTargetPercentage = "00"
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

        // Checked after the risk choice, so goOnline "1" zeroes a floor limit the host supplied.
        if (goOnlineData == "1") {
            terminalFloorLimit = "00000000"
        }
        res[Parameter.TerminalFloorLimit] = terminalFloorLimit
        res[Parameter.TargetPercentage] = targetPercentage
        res[Parameter.ThresholdValue] = thresholdValue
        res[Parameter.Maximumtargetpercentage] = maximumTargetPercentage
        res[Parameter.TerminalActionCodeDefault] = aid.TACDEF!!
        res[Parameter.TerminalActionCodeDenial] = aid.TACDEN!!
        res[Parameter.TerminalActionCodeOnline] = aid.TACONL!!
        Logger.d(TAG, "getEMVTransactionData - before change - map: $res")
        if (changeParameters != null && !changeParameters!!.isEmpty()) {
            for (p in changeParameters!!.keys) {
                val o = changeParameters!![p]
                if (o != null) {
                    res[p] = o
                }
            }
        }
        Logger.d(TAG, "getEMVTransactionData - after change - map: $res")
        // An empty string is sent when the pinpad controller holds no key locator.
        res[Parameter.OnlinePINKeyLocator] = pinpadController.keyLocator ?: ""
        res[Parameter.OnlinePINBlockFormat] = "00"
        Logger.d(TAG, "getEMVTransactionData - end - map: $res")
        return res
    }

    /**
     * Chip finish counterpart of configureOnlineDOL: host tags without 9F66, 9F6C and 9F6E become
     * requestedTags, those with a Parameter become the response DOL, and PAN,
     * ResultofOnlineProcess and TerminalDecisionafterGenerateAC are appended when absent.
     */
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

    /**
     * Contactless counterpart of configureResponseDOL; it keeps 9F66, 9F6C and 9F6E because
     * removeCLESSTags is not called, and replaces the contents of the list sent by
     * ConfigureContactlessResponseDOLData.
     */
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

    /**
     * Builds the EMVCompleteTransaction parameters. With host communication "0" it sends
     * ResultofOnlineProcess "01" with the host code and every issuer script tag that has a
     * Parameter, then applies and clears changeParameters. Otherwise it sends "02" with the code
     * "00" and saves "00" for buildFinishOutput.
     */
    private fun getEMVCompleteTransaction(): Map<Parameter, Any> {
        Logger.d(TAG, "getEMVCompleteTransaction - begin")
        val map = HashMap<Parameter, Any>()
        if (comHostStatusData == "0") {
            map[Parameter.Command] = Command.EMVCompleteTransaction
            map[Parameter.ResultofOnlineProcess] = "01"
            map[Parameter.AuthorizationResponseCode] = authResponseCodeData
            var i: Int
            val s = fncInIssuerScriptField
            Logger.d(TAG, "getEMVCompleteTransaction: fncInIssuerScriptField = $s")
            // Walk the hex TLV list: tag (1 or 2 bytes), length (long form above 0x7F), value
            i = 0
            // For example "9F1802AABB" yields tag 9F18, length 2 and value AABB, leaving i at 10.
            while (i < s.length) {
                var tag = lengthSubString(s, i, 2)
                i += 2
                if (tagHasTwoBytes(tag)) {
                    tag += lengthSubString(s, i, 2)
                    i += 2
                }
                var length = Integer.parseInt(lengthSubString(s, i, 2), 16)
                i += 2
                // Subtracting 128 gives the count of following length bytes, e.g. "8190" means one
                // byte follows and the value is 0x90 = 144 bytes long.
                if (length > 127) {
                    length -= 128
                    var value = lengthSubString(s, i, 2 * length)
                    i += 2 * length
                    length = Integer.parseInt(value, 16)
                }
                val value = lengthSubString(s, i, 2 * length)
                i += 2 * length
                Logger.d(TAG, "getEMVCompleteTransaction: tag = $tag")
                // Tags with no Parameter are skipped.
                val p = Parameter.getEnumByTag(tag)
                if (p != null) {
                    map[p] = value
                }
            }
            Logger.d(TAG, "getEMVCompleteTransaction - map: $map")
            // Whether it came from the host or from a script tag mapped to
            // AuthorizationResponseCode, the code is converted with DataConverter.toHex before
            // sending.
            val value = map[Parameter.AuthorizationResponseCode]?.toString() ?: ""
            if (value.isNotEmpty()) {
                val formattedValue = DataConverter.toHex(value)
                map[Parameter.AuthorizationResponseCode] = formattedValue
            }
            Logger.d(TAG, "getEMVCompleteTransaction - before change - map: $map")
            if (changeParameters != null && !changeParameters!!.isEmpty()) {
                for (p in changeParameters!!.keys) {
                    val o: Any? = changeParameters!![p]
                    if (o != null) {
                        map[p] = o
                    }
                }
            }
            Logger.d(TAG, "getEMVCompleteTransaction - after change - map: $map")
            // Overrides apply to one completion only.
            changeParameters = null
        } else {
            map[Parameter.Command] = Command.EMVCompleteTransaction
            map[Parameter.ResultofOnlineProcess] = "02"
            // Also saved, so buildFinishOutput sees "00" on this path.
            authResponseCodeData = "00"
            map[Parameter.AuthorizationResponseCode] = authResponseCodeData
        }
        return map
    }

    /**
     * Moves the state machine to abort, after which on calls callbacks.onAbort if the move is
     * reported, then cancels the device command in progress and clears the executing state.
     */
    fun abort() {
        Logger.d(TAG, "abort - begin")
        state.abort()
        manager.cancelLastCommand()
        PinpadState.clearExecutingState()
        Logger.d(TAG, "abort - end")
    }

    /**
     * Sends a stop outside the queue with the caller's handler, so its reply goes to that handler
     * and not to onResponse here.
     */
    fun stop(handler: DeviceResponseHandler) {
        Logger.d(TAG, "stopEMV - begin")
        val parameters = mutableMapOf<Parameter, Any>(Parameter.Command to Command.EMVTransactionStop)
        manager.sendCommand(parameters, handler)
        Logger.d(TAG, "stopEMV - end")
    }

    /**
     * Raw command reading the tags in tagsToGet: a fixed header, a two-digit count of tag bytes,
     * the tags and a trailing "00". For "5A5F24" the count is 3, so the command ends "035A5F2400".
     * Empty tagsToGet gives an empty command.
     */
    private val tagCommand: String
        private get() {

            if (tagsToGet.isNotEmpty()) {
                var dataBlockLength = DataConverter.toFormattedStr(
                    '0', 2, (tagsToGet.length / 2).toLong(), 16
                )
                dataBlockLength += tagsToGet
                var cmd = "FF81300000"
                cmd += dataBlockLength
                cmd += "00"
                return cmd
            }
            return ""
        }

    /**
     * Each device call gets a new CardControllerHandler, and the next command is sent from
     * onResponse after its reply. Commands that send nothing set callBackReceived to false, so
     * runNext calls itself at once to move on, one nested call per skipped command.
     */
    private fun runNext() {
        /*
         * Take the next pending command; SubmitPublicKey stays queued while more than one key remains.
         */
        Logger.d(TAG, "runNext - begin: $available")
        runningCommand = next()
        Logger.d(TAG, "runNext - runningCommand = $runningCommand")
        // An empty queue ends the chain until the next request or reply queues more.
        if (runningCommand == null) {
            Logger.d(TAG, "runNext - end")
            return
        }
        var callBackReceived = true
        try {
            when (runningCommand) {
                Command.ClearAIDsList -> manager.clearAIDSList(CardControllerHandler())
                Command.ClearPublicKeys -> manager.clearPublicKeys(CardControllerHandler())
                Command.SubmitAIDsWithTLVDataList -> manager.submitAIDWithTLVDataList(
                    configureAIDList(false),
                    CardControllerHandler()
                )
                // The contactless AID list is sent only when contactless is enabled and the table
                // yields at least one contactless row; otherwise the command is skipped.
                Command.SubmitContactlessAIDsList -> {
                    var ok = false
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
                // order of insertion. An empty list sends nothing, so the next command follows.
                Command.SubmitPublicKey -> if (publicKeys.size > 0) {
                    val pk = publicKeys.removeAt(publicKeys.size - 1)
                    Logger.d(TAG, "runNext - pk.getFormattedString: " + pk.formattedString)
                    Logger.d(TAG, "runNext - pk.getCAPublicKeyIndex: " + pk.cAPublicKeyIndex)
                    Logger.d(TAG, "runNext - pk.getChecksum: " + pk.checksum)
                    Logger.d(TAG, "runNext - pk.getExponentOfPublicKey: " + pk.exponentOfPublicKey)
                    Logger.d(TAG, "runNext - pk.getKey: " + pk.key)
                    Logger.d(TAG, "runNext - pk.getRID: " + pk.rID)
                    manager.submitPublicKey(pk, CardControllerHandler())
                } else {
                    callBackReceived = false
                }
                Command.ConfigureAmountDOLData -> manager.setAmountDOL(
                    amountDOL,
                    CardControllerHandler()
                )
                Command.RawCommand -> {
                    Logger.d(TAG, "Calling rawCommand to get tags: $tagsToGet")
                    // tagsToGet must be set before RawCommand is queued, because the getter
                    // reads it.
                    manager.sendRawcommand(tagCommand, CardControllerHandler())
                }
                Command.ConfigureUserInterfaceOptions -> manager.setUserInterfaceOptions(
                    CardControllerHandler()
                )
                // Each contactless configuration command is skipped while contactless is disabled.
                Command.ConfigureContactlessOnlineDOLData -> if (isClessEnabled) {
                    manager.setContactlessOnlineDOL(
                        contactlessOnlineDOLList, CardControllerHandler()
                    )
                } else {
                    callBackReceived = false
                }
                Command.ConfigureContactlessResponseDOLData -> if (isClessEnabled) {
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
                // configureTransaction runs inside the try, so its NumberFormatException reaches
                // the catch below.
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
                // Queued only after a P2PEncryptionError reply, ahead of the retry of the failed
                // command.
                Command.SelectE2EKey -> manager.sendRawcommand(
                    "FF8430008432be516a093bcde757ebfbbd209f20a49a250e4aa3df44dfed0e3446d036f5a3e2d5169e211be66af83488d7bd781ff5544873609bc4f36a456298e822328b8ee505b1a481c63b48560c25f993409cd2a18f43fcbf46c8c5ddd72a5636d49c8472e89f34a65529dd1dcf626a9213f0841e692c075660fbae5783c537ef1366acf901000100",
                    CardControllerHandler()
                )
                else -> callBackReceived = false
            }
        } catch (e: NumberFormatException) {
            // Only number parsing errors are caught; they move the state machine to error 40, and
            // the chain goes on with the next queued command.
            Logger.e(TAG, "runNext - Error", e)
            state.error(40)
            callBackReceived = false
        }
        // Nothing was sent, so no reply will come to continue the queue.
        if (!callBackReceived) {
            runNext()
        }
        Logger.d(TAG, "runNext - end")
    }

    /**
     * Returns the head of the queue, removing it unless it is SubmitPublicKey with more than one
     * key left. With three keys the first two calls leave it in place and the third removes it, so
     * SubmitPublicKey is sent three times.
     */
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

    /**
     * Fills card type, PAN, track2 and cardholder name from the reader data, and appends the tag
     * of each missing value to tagsToGet. The caller must set tagsToGet first, or reading it
     * throws.
     */
    private fun parseCardData(data: Map<Parameter, Any?>) {
        // Called with tagsToGet freshly replaced by its caller, so the tags appended here reflect
        // this reply only.
        Logger.d("CardController", "parseCardData - begin")
        var pan = ""
        var track2 = ""
        var cardholderName = ""

        val cardTypeStr = data[Parameter.CardType]?.toString() ?: ""
        when (CardType.valueOf(cardTypeStr)) {
            CardType.MagneticStripe    -> cardTypeData.putString("00")
            CardType.ContactEMV        -> cardTypeData.putString("03")
            CardType.ContactlessEMV    -> cardTypeData.putString("06")
            else             -> {}
        }
        Logger.d("CardController", "parseCardData: secure - ${secure}")
        // PAN and Track2
        if (secure) {
            // In secure mode the PAN is the decoded SwipedDataWKPAN; when it is missing, that tag
            // and the track2 tag are requested.
            val wkPAN = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
            pan = if (wkPAN.isNotEmpty()) {
                DataConverter.convertHexToString(wkPAN)
            } else {
                tagsToGet.append(Parameter.SwipedDataWKPAN.tag)
                tagsToGet.append(Parameter.Track2EquivalentData.tag)
                ""
            }
        } else {
            // The clear PAN is cut to 19 characters and then at the first F, e.g.
            // "1234567890123456F" becomes "1234567890123456".
            pan = data[Parameter.PAN]?.toString() ?: ""
            if (pan.isNotEmpty()) {
                if (pan.length > 19)
                    pan = pan.substring(0, 19)
                val pos = pan.indexOf("F")
                if (pos >= 0) {
                    pan = pan.substring(0, pos)
                }
            } else {
                tagsToGet.append(Parameter.PAN.tag)
                tagsToGet.append(Parameter.Track2EquivalentData.tag)
            }
        }
        val tr2Data = data[Parameter.Track2EquivalentData]?.toString() ?: ""
        // Track2 is the PAN, '=' and the text after 'D' without a trailing F:
        // "1234567890123456D2512101F" gives "1234567890123456=2512101", which is then cut to 37 or
        // 40 characters.
        if (pan.isNotEmpty()) {
            val sepPos = tr2Data.indexOf('D')
            /*
             * A trailing 'F' of the track2 data is removed.
             */
            val lastChrIsF = if (tr2Data.endsWith('F', true)) 1 else 0
            val tr2 = tr2Data.substring(sepPos+1, tr2Data.length-lastChrIsF)
            track2 = pan + '=' + tr2
            val maxTr2Len = if (secure) 40 else 37
            if (track2.length > maxTr2Len) {
                track2 = track2.substring(0, maxTr2Len)
            }
            track2Data.putString(track2)
            panData.putString(pan)
        } else {
            // Without a PAN all three PAN and track tags are appended, so some may appear in
            // tagsToGet twice.
            tagsToGet.append(Parameter.SwipedDataWKPAN.tag)
            tagsToGet.append(Parameter.PAN.tag)
            tagsToGet.append(Parameter.Track2EquivalentData.tag)
        }

        // Cardholder name
        cardholderName = data[Parameter.CardHolderName]?.toString() ?: ""
        if (cardholderName.isNotEmpty()) {
            cardholderNameData.putString(cardholderName)
        } else {
            tagsToGet.append(Parameter.CardHolderName.tag)
        }
        Logger.d("CardController", "parseCardData - end: tagsToGet = ${tagsToGet.toString()}")
    }

    /*
     * Build the output response for get card in case of a magnetic card.
     */
    private fun buildMagGetCardOutput(data: Map<Parameter, Any?>) {
        // Magnetic cards carry no application data, so those fields are filled with spaces and the
        // acquirer with "00" before the PAN, track2 and name are read; tagsToGet is replaced first
        // because parseCardData appends to it.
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
        // Returns null for an empty aidFound or when no row qualifies.
        var app: AID? = null
        if (aidFound.isNotEmpty()) {
            Logger.d("CardController", "getSelectedApp: aid = $aidFound")
            val applications = table.applicationIdentifiers() ?: emptyList()
            // Longer AIDs are tried first, so for a found AID "AB1234" the rows "AB12" and
            // "AB1234" both match and "AB1234" wins. A row with no AID matches any found AID but
            // sorts last.
            val aids = applications.filter { aidFound.contains(it.AID ?: "") }
                    .sortedByDescending { it.AID?.length ?: 0 }
            for(application in aids) {
                Logger.d("CardController", "getSelectedApp: application = $application")
                // checkCTLS is evaluated for each row until one qualifies.
                if (checkCTLS() || application.CTLSMODE != "0") {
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
    private fun buildGetCardOutput(data: Map<Parameter, Any>) {
        // Fills the GCR fields from an EMV start-transaction or final-selection reply. Each
        // missing value adds its tags to tagsToGet, which onResponse then reads with a raw
        // command, except after contact amount replies. It also clears changeParameters and, for
        // contactless replies where the card has already decided, fills the GOC fields too.
        Logger.d("CardController", "buildGetCardOutput - begin")
        val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
        var selectedApp: AID? = null
        changeParameters = null
        tagsToGet = StringBuilder()
        statusReadCardData.putInt(lastCardReadStatus)

        /* Get selected application */
        var aidFound = data[Parameter.ApplicationIdentifier]?.toString() ?: ""
        if (aidFound.isEmpty()) {
            aidFound = data[Parameter.DedicatedFileName]?.toString() ?: ""
        }
        if (aidFound.isEmpty()) {
            tagsToGet.append(Parameter.ApplicationIdentifier.tag)
            tagsToGet.append(Parameter.DedicatedFileName.tag)
        } else {
            // Contactless cards match only rows with a CTLSMODE other than "0"; other card types
            // accept any matching row.
            selectedApp = getSelectedApp(aidFound) { cardType != CardType.ContactlessEMV }
        }
        Logger.d("CardController", "buildGetCardOutput: selectedApp = $selectedApp")
        // With no match, the three selected-application fields keep their padding from prepare.
        if (selectedApp != null) {
            selectedAppId = selectedApp
            selectedAppTypeData.putString(selectedApp.APPTYPE!!)
            selectedTableRegIdData.putString(selectedApp.RECIDX!!)
            selectedAcquirerIdData.putString(selectedApp.ACQ!!)
        }
        // Get issuer country code
        val countryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
        try {
            // For example "076" gives 76 and then "076"; an empty or non-numeric code throws
            // NumberFormatException, which adds the tag to tagsToGet instead.
            val ic = countryCode.toInt()
            issuerCountryCodeData.putString(
                    DataConverter.toFormattedStr(
                            padding = '0',
                            digits = 3,
                            input = ic.toLong()
                    )
            )
        } catch (e: NumberFormatException) {
            tagsToGet.append(Parameter.IssuerCountryCode.tag)
        }

        // Get runtime application related information
        val tmpPANSeqNum = data[Parameter.PANSequenceNumber]?.toString() ?: ""
        if(tmpPANSeqNum.isNotEmpty()) {
            appPANSeqNumberData.putString(tmpPANSeqNum)
        } else {
            tagsToGet.append(Parameter.PANSequenceNumber.tag)
        }
        val tmpAppPrefName = data[Parameter.ApplicationPreferredName]?.toString() ?: ""
        val tmpIssuerCodeTableIndex = data[Parameter.IssuerCodeTableIndex]?.toString() ?: ""
        // The preferred name is used unless IssuerCodeTableIndex is "05", in which case the label
        // is used.
        if (tmpAppPrefName.isNotEmpty() && tmpIssuerCodeTableIndex != "05") {
            appLabelData.putString(tmpAppPrefName)
        } else {
            val tmpAppLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
            if (tmpAppLabel.isNotEmpty()) {
                appLabelData.putString(tmpAppLabel)
            } else {
                tagsToGet.append(Parameter.ApplicationPreferredName.tag)
                tagsToGet.append(Parameter.ApplicationLabel.tag)
            }
        }
        val tmpServiceCode = data[Parameter.ServiceCode]?.toString() ?: ""
        if (tmpServiceCode.isNotEmpty()) {
            // The first character of the service code is dropped.
            serviceCodeData.putString(tmpServiceCode.substring(1))
        } else {
            tagsToGet.append(Parameter.ServiceCode.tag)
        }
        val tmpExpirationDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
        if (tmpExpirationDate.isNotEmpty()) {
            expDateData.putString(tmpExpirationDate)
        } else {
            tagsToGet.append(Parameter.ApplicationExpirationDate.tag)
        }

        // PAN and Track2
        parseCardData(data)
        val responseType = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")
        // CTLS-specific information
        if (cardType == CardType.ContactlessEMV &&
                (responseType == ResponseType.CONTACTLESS_RESPONSE_DOL ||
                        responseType == ResponseType.CONTACTLESS_ONLINE_DOL)) {
            // Contactless readers that already reached an online or response DOL return cryptogram
            // and CVM data here, so the GOC fields are filled now with isGetCard true, which
            // leaves the tag data out.
            buildGoOnChipOutput(data, true)
        }
        Logger.d("CardController", "buildGetCardOutput - end")
    }

    /**
     * Fills GCR fields from tags read by the raw command after a start-transaction reply, writing
     * only values that are present. Labels, the preferred name, the secure PAN and the cardholder
     * name arrive as hex and are converted to text first.
     */
    private fun rebuildGetCardOutput(data: Map<Parameter, Any>) {
        // Contact, Contactless, Magstripe
        // getAID
        Logger.d(TAG, "rebuildGetCardOutput: data = ${data.keys}")
        var aid = data[Parameter.ApplicationIdentifier]?.toString() ?: ""

        if (aid.isEmpty()) {
            aid = data[Parameter.DedicatedFileName]?.toString() ?: ""
        }

        Logger.d(TAG, "rebuildGetCardOutput: aid = $aid")
        // After a contact amount reply any matching row is accepted; other response types require
        // a CTLSMODE other than "0".
        val selectedApp = getSelectedApp(aid) {
            lastResponseType == ResponseType.CONTACT_AMOUNT_DOL
        }
        Logger.d(TAG, "rebuildGetCardOutput: selectedApp = $selectedApp")

        if (selectedApp != null) {
            selectedAppId = selectedApp
            selectedAppTypeData.putString(selectedApp.APPTYPE!!)
            selectedTableRegIdData.putString(selectedApp.RECIDX!!)
            selectedAcquirerIdData.putString(selectedApp.ACQ!!)
        }

        // getIssuerCountryCode
        val issuerCountryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
        if (issuerCountryCode.isNotEmpty()) {
            val countryCode = issuerCountryCode.toInt()
            issuerCountryCodeData.putString(toFormattedStr('0', 3, countryCode.toLong()))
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
            // With a PAN, track2 is built as in parseCardData. Without one, the PAN is the track2
            // text before 'D' and the first 'D' becomes '=', e.g. "1234567890123456D2512" gives
            // PAN "1234567890123456" and track2 "1234567890123456=2512".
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

    /**
     * Bit numbers count from the least significant bit of each byte, bytes in array order: for
     * 0x0A bits 1 and 3 are set and bit 2 is not, and bit 8 reads the second byte.
     */
    private fun isBitSet(arr: ByteArray, bit: Int): Boolean {
        val onebyte = arr[bit / 8].toInt()
        return onebyte shr bit % 8 and 1 == 1
    }

    // EMVProcessing
    private fun filterTlvData(tlvData: String): String {
        // Walks a hex TLV string and keeps requested tags, each at most once, because a tag is
        // removed from tagRemains when first copied. A 5A value holding F is cut at the first F
        // and re-padded to whole bytes. Requested tags never seen are appended to tagsToGet. When
        // 9F11 is "05", the preferred-name TLV is swapped for the label TLV, or the label TLV is
        // appended.
        val result = StringBuilder()

        val tagRemains = requestedTags?.toMutableSet()
        var useLabel = false
        var labelTlv = ""
        var prefNameTlv = ""
        var index = 0
        while (index < tlvData.length) {

            val tag = StringBuilder()
            var tlv = ""
            var lengthHex = ""
            var value = ""
            var tagName = ""
            var firstByte = ""
            var nextByte = ""
            tag.append(tlvData[index])
            index++
            tag.append(tlvData[index])
            index++
            firstByte = tag.toString()

            val byte = firstByte.toInt(16)
            val classTagmask = 0x1F
            // Further tag bytes are read while the byte just read has its top bit set, so "9F1A"
            // stops after 1A.
            if (byte and classTagmask == 0x1F) {
                do {
                    nextByte = tlvData[index].toString()
                    index++
                    nextByte += tlvData[index]
                    index++
                    tag.append(nextByte)
                } while (nextByte.toInt(16) and 0x80 > 0)
            }
            tagName = tag.toString()
            lengthHex = tlvData[index].toString() + tlvData[index + 1]
            index += 2
            var lengthByte = lengthHex.toInt(16)

            // Long form: the low bits give the number of length bytes that follow
            if (lengthByte and 0x80 > 0) {
                lengthByte = lengthByte xor 0x80
                val lengthDigits = StringBuilder()
                for (i in 0 until lengthByte * 2) {
                    lengthDigits.append(tlvData[index])
                    index++
                }
                lengthHex = lengthDigits.toString()
            }

            // Two hex characters per byte, so a length of "08" reads 16 characters.
            val length = lengthHex.toInt(16) * 2
            val valueChars = StringBuilder()
            for (i in 0 until length) {
                valueChars.append(tlvData[index])
                index++
            }
            value = valueChars.toString()
            tlv = tagName + lengthHex + value

            Logger.d(TAG, "TLV received: tag $tagName, length ${value.length / 2}")
            if (tagName == "9F11" && value == "05") {
                useLabel = true
            } else if (tagName == "50") {
                labelTlv = tlv
            } else if (tagName == "9F12") {
                prefNameTlv = tlv
            }

            if (tagRemains != null && tagRemains.remove(tagName)) {
                Logger.d(TAG, "Tag requested. Adding to output...")
                // Truncate 5A field
                if (tagName == "5A") {
                    // For example "123456789012345F" is cut to 15 digits and gets one F back,
                    // keeping 8 bytes; "1234567890123456FF" becomes "1234567890123456" with length
                    // 08.
                    if (value.contains("F")) {
                        val closeTag = value.indexOf("F")
                        value = value.substring(0, closeTag)
                        if (value.length % 2 == 1) {
                            value += "F"
                        }
                        val lengthDF = (value.length / 2).toLong()
                        Logger.d(TAG, "Truncating value of tag $tagName")
                        tlv = tagName + toFormattedStr('0', 2, lengthDF, 16) + value
                        result.append(tlv)
                        continue
                    }
                }
                result.append(tlv)
            }
        }

        Logger.d(TAG, "tlvData received: length ${tlvData.length}")
        Logger.d(TAG, "Filtered tlvData: length ${result.length}")
        Logger.d(TAG, "Tags not received: $tagRemains")
        if (tagRemains != null) {
            tagRemains.forEach { tag -> tagsToGet.append(tag) }
            Logger.d(TAG, "Tags to get using rawCommand: $tagsToGet")
        }
        // The preferred-name TLV text serves as a regular expression pattern for the replacement.
        if (useLabel) {
            val regex = Regex(prefNameTlv)
            var newTlv = regex.replace(result, labelTlv)
            // An unchanged result means the preferred name was not in the output, so the label TLV
            // is appended instead.
            if (newTlv == result.toString()) {
                newTlv += labelTlv
            }
            Logger.d(TAG, "New TLV: length ${newTlv.length}")
            return newTlv
        }
        return result.toString()
    }

    /**
     * Sets the GOC flags from a device reply. The status digit comes from the cryptogram
     * information: "00" gives 1, "40" gives 0, "80" or a blank value uses the terminal decision
     * ("00" gives 1, else 2), and any other value gives 2. CVM bits set the signature and PIN
     * flags. Outside getCard the TLV data is filtered into the tag field; a missing PIN block or
     * KSN adds its tag to tagsToGet.
     */
    private fun buildGoOnChipOutput(response: Map<Parameter, Any>, isGetCard: Boolean) {
        Logger.d(TAG, "buildGoOnChipOutput - begin")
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
        // For example "0A" sets bits 1 and 3, giving signature 1, offline PIN 1, blocked 0 and
        // online PIN 0. Without CVM data the flags keep their zero padding; the one-byte array
        // stands in when the hex conversion returns null.
        if (cvmOut.isNotEmpty()) {
            val cvmOutByte = DataConverter.convertHexToByteArray(cvmOut) ?: ByteArray(1)
            if (isBitSet(cvmOutByte, 1))
                hasSignatureData.putString("1")
            else
                hasSignatureData.putString("0")
            if (isBitSet(cvmOutByte, 3))
                isPinOfflineData.putString("1")
            else
                isPinOfflineData.putString("0")

            // Twelve counted tries are reported as 9.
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
        if (!isGetCard)
            response[Parameter.EMVTLVData]?.toString()?.let {
                if (it.isNotEmpty()) {
                    val gocOutTags = filterTlvData(it)
                    // The size counts bytes, so 40 hex characters become "020".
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
        } else tagsToGet.append(Parameter.OnlinePINBlock.tag)
        val ksn = response[Parameter.OnlinePINSMID]?.toString() ?:""
        if (ksn.isNotEmpty()) ksnData.putString(ksn) else tagsToGet.append(Parameter.OnlinePINSMID.tag)
        Logger.d(TAG, "buildGoOnChipOutput - end")
    }

    /**
     * Used after a raw read: writes the PIN block, KSN and filtered tag data when present and
     * leaves the status and CVM flags set earlier by buildGoOnChipOutput.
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

    /**
     * Sets the final decision digit and the FNC tag and issuer script fields from the completion
     * reply. Cryptogram information "40" gives 0. Otherwise, with host communication "0", a code
     * other than 00, 01, Y1, Y2 or Y3 gives 2, and then terminal decision "01" gives 0 and any
     * other value 1; without host communication only the terminal decision counts. Host "0" with
     * code "05" gives 2.
     */
    private fun buildFinishOutput(response: Map<Parameter, Any>) {
        Logger.d(TAG, "buildFinishOutput - begin")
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
        if (crypInfData != null && crypInfData.isNotEmpty() && crypInfData == "40") finalDecisionData.putString("0")
        else if (comHostStatusData == "0") {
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
        // Written even when the reply has no issuer script results, giving size "00" and no bytes.
        val issuerScript = response[Parameter.IssuerScriptResults]?.toString() ?:""
        issuerScriptSizeData.putString(
            DataConverter.toFormattedStr('0', 2, issuerScript.length / 2L))
        fncOutIssuerScriptField.build().data.putBytes(DataConverter.toByteArray(issuerScript))

        Logger.d(TAG, "buildFinishOutput - end")
    }

    /**
     * Finds each tag of tagsToGet in the raw hex reply and reads a one-byte length and its value.
     * Each search starts after the previous match, so tags are expected in request order; a tag
     * not found is skipped and the start point stays. Tags "5A5F24" in "...5A0212345F2403251231"
     * give 5A=1234 and 5F24=251231.
     */
    private fun parseTagsReceived(response: String): MutableMap<Parameter, Any> {
        Logger.d(TAG, "parseTagsReceived - begin - $response")
        val tagMap = HashMap<Parameter, Any>()
        var currIndex = -1
        for (element in parseListOfEMVTags(tagsToGet.toString())) {
            val tagIndex = response.indexOf(element, currIndex)
            Logger.d(TAG, "tag: $element tagIndex: $tagIndex")
            if (tagIndex >= 0) {
                val tagLen = element.length
                val valLen = response.substring(tagIndex + tagLen, tagIndex + tagLen + 2)
                    .toInt(16) * 2
                val value = response.substring(
                    tagIndex + tagLen + 2,
                    tagIndex + tagLen + 2 + valLen
                )
                Logger.d(TAG, "tag: $element, length: $valLen, value: $value")
                currIndex = tagIndex + tagLen + 2 + valLen
                tagMap.put(Parameter.getEnumByTag(element)!!, value)
            }
        }

        Logger.d(TAG, "parseTagsReceived - end - $tagMap")
        return tagMap
    }

    /**
     * Menu callback for the application list. A selection past the end of the labels becomes 11;
     * code 0 sends final selection with the AID at that index, and any other code goes to the
     * state machine as an error.
     */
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
            cmd[Parameter.ApplicationIdentifier] = listOfAidsToBeSelected[selected]!!
            selectedIndex = selected
            manager.sendCommand(cmd, CardControllerHandler())
        } else {
            state.error(code)
        }
    }

    /**
     * Handles every device reply. On success it updates the fields and state for the command the
     * reply names, then calls runNext for the next queued command. On failure it maps the error
     * code to a state error number, clears runningCommand and ends the chain, except for a P2P
     * encryption error, which queues a key selection and a retry.
     */
    override fun onResponse(data: Map<Parameter, Any>) {
        val command: String = data[Parameter.Command]?.toString()?: "Command not valid"
        val response = data[Parameter.ResponseCode]?.toString() ?: ""
        val responseCode = ResponseCode.valueOf(response)
        Logger.d("CardController", "onResponse with data: $data")
        if (responseCode != ResponseCode.Error) {
            when(Command.valueOf(command)) {
                Command.GetFirmwareChecksumInfo -> {
                    // Reply to the checksum request made by GetCardResume.run. A match with the
                    // stored checksum queues seven commands, leaving out the user interface
                    // options, contactless transaction options, public keys and checksum; a
                    // mismatch queues the full commands list, whose own checksum request later
                    // stores the new value.
                    if (isInitializing) {
                        // Check if we need to update the config file or not.
                        isInitializing = false
                        val newChecksum = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                        val currentChecksum = DeviceConfigMultiplatform.parseCfgChecksum(newChecksum)
                        val storedChecksum = DeviceConfigMultiplatform.loadCfgChecksum(context)
                        Logger.d("CardController", "Current checksum: $currentChecksum")
                        Logger.d("CardController", "Stored Checksum: $storedChecksum")
                        available.clear()
                        if (currentChecksum == storedChecksum) {
                            available.add(Command.ClearAIDsList)
                            available.add(Command.SubmitAIDsWithTLVDataList)
                            available.add(Command.SubmitContactlessAIDsList)
                            available.add(Command.ConfigureAmountDOLData)
                            available.add(Command.ConfigureContactlessOnlineDOLData)
                            available.add(Command.ConfigureContactlessResponseDOLData)
                            available.add(Command.EMVStartTransaction)
                        }
                        else {
                            available.addAll(commands)
                        }
                    }
                    else {
                        val newChecksum = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                        val nextChecksum = DeviceConfigMultiplatform.parseCfgChecksum(newChecksum)
                        DeviceConfigMultiplatform.storeCfgChecksum(context, nextChecksum)
                        Logger.d("CardController", "New checksum: $nextChecksum")
                    }
                }
                Command.EMVStartTransaction -> {
                    val type = data[Parameter.ResponseType]?.toString() ?: ""
                    val responseType = ResponseType.valueOf(type)
                    // The card offers several applications. Table rows whose AID appears in the
                    // card's list decide: exactly one is selected without asking, more than one
                    // replaces the lists with the table labels and AIDs, and none keeps the card's
                    // own labels for the menu. The menu answer arrives in onAppSelected.
                    if (responseType == ResponseType.LIST_OF_AIDS) {
                        val list = data[Parameter.ListOfApplicationIdentifiers] as List<Any?>?
                        if (list != null) {
                            listOfLabelsToBeSelected = ArrayList(list.size)
                            listOfAidsToBeSelected = ArrayList(list.size)
                            for (obj in list) {
                                val application = ApplicationIdentifier.getInstanceByRua(obj!!)
                                listOfLabelsToBeSelected.add(application.getApplicationLabel())
                                listOfAidsToBeSelected.add(application.getAID())
                            }
                            Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                            val aids = table.applicationIdentifiers()?.filter { listOfAidsToBeSelected.contains(it.AID) } ?: emptyList()
                            if (aids.size == 1) {
                                Logger.d("CardController", "Selected the matched AID")
                                val args = mutableMapOf<Parameter, Any>()
                                args[Parameter.Command] = Command.EMVFinalApplicationSelection
                                args[Parameter.ApplicationIdentifier] = aids[0].AID!!

                                listOfLabelsToBeSelected.clear()
                                listOfAidsToBeSelected.clear()
                                listOfLabelsToBeSelected.add(aids[0].DEFLABEL!!)
                                listOfAidsToBeSelected.add(aids[0].AID!!)
                                selectedIndex = 0

                                manager.sendCommand(args, CardControllerHandler())
                            }
                            else {
                                if (aids.size > 1) {
                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()
                                    aids.forEach {
                                        listOfLabelsToBeSelected.add(it.DEFLABEL!!)
                                        listOfAidsToBeSelected.add(it.AID!!)
                                    }
                                }
                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                callbacks.onShowMenu(4, null, listOfLabelsToBeSelected.toTypedArray(), SelectAppHandler)
                            }
                        }
                    }
                    else if (data[Parameter.ResponseType] == ResponseType.MAGNETIC_CARD_DATA ||
                        data[Parameter.CardType] == CardType.MagneticStripe) {
                        // Magnetic stripe data fills the GCR fields; the reply to the queued stop,
                        // while still getting the card with card type "00", then moves the state
                        // machine to GOT_CARD with a MAG card.
                        buildMagGetCardOutput(data)
                        available.add(Command.EMVTransactionStop)
                    }
                    else {
                        buildGetCardOutput(data)
                        val type = data[Parameter.ResponseType]?.toString() ?: ""
                        val responseType = ResponseType.valueOf(type)
                        // Missing tags are read with a raw command before the state step, except
                        // after a contact amount reply, which goes to CHIP at once; the response
                        // type is kept for the raw reply.
                        if (tagsToGet.length > 0 && responseType != ResponseType.CONTACT_AMOUNT_DOL) {
                            available.add(Command.RawCommand)
                            lastCommand = Command.EMVStartTransaction
                            lastResponseType = responseType
                        }
                        else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
                            state.gotCard(CardStateMachine.CardType.CHIP)
                        }
                        else if (responseType == ResponseType.CONTACTLESS_AMOUNT_DOL) {
                            nextClessCommand = Command.EMVTransactionData
                            state.gotCard(CardStateMachine.CardType.CLESS)
                        }
                        else if (responseType == ResponseType.CONTACTLESS_ONLINE_DOL) {
                            nextClessCommand = Command.EMVCompleteTransaction
                            state.gotCard(CardStateMachine.CardType.CLESS)
                        }
                        else if (responseType == ResponseType.CONTACTLESS_RESPONSE_DOL) {
                            nextClessCommand = Command.EMVTransactionStop
                            state.gotCard(CardStateMachine.CardType.CLESS)
                            // The reader has already finished, so a stop is queued.
                            available.add(Command.EMVTransactionStop)
                        }
                        else {
                            state.error(40)
                        }
                    }
                }
                // The selection reply carries the card data, so the GCR output is built and the
                // card treated as chip.
                Command.EMVFinalApplicationSelection -> {
                    buildGetCardOutput(data)
                    state.gotCard(CardStateMachine.CardType.CHIP)
                }
                // Cleared so that only tags missing from this reply are read later.
                Command.EMVTransactionData -> {
                    tagsToGet.clear()
                    val type = data[Parameter.ResponseType]?.toString() ?: ""
                    val responseType = ResponseType.valueOf(type)
                    if (responseType == ResponseType.CONTACT_RESPONSE_DOL) {
                        available.add(Command.EMVTransactionStop)
                    }
                    buildGoOnChipOutput(data, false)
                    Logger.d("CardController", "onResponse: $transactionStatusData")
                    // Status 1 calls success right after wentOnChip; on sends the GOC output at
                    // WENT_ON_CHIP, and on sends nothing for a SUCCESS that does not come from
                    // FINISH.
                    when (transactionStatusData.getInt()) {
                        0 -> {
                            state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                        }
                        1 -> {
                            state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                            state.success()
                        }
                        2 -> {
                            state.wentOnChip(CardStateMachine.TransType.ONLINE)
                        }
                        else -> {
                            state.error(40)
                        }
                    }
                }
                // No state change here; the reply to the queued EMVTransactionStop, arriving in
                // FINISH, calls success, which sends the FNC output.
                Command.EMVCompleteTransaction -> {
                    buildFinishOutput(data)
                }
                // The checks run in order and the first matching state decides.
                Command.EMVTransactionStop -> {
                    if(state.isGettingCard() && cardTypeData.getString() == "00")
                        state.gotCard(CardStateMachine.CardType.MAG)
                    else if(state.state == CardStateMachine.CardStatus.WENT_ON_CHIP)
                        state.success()
                    else if(state.state == CardStateMachine.CardStatus.GOT_CARD && state.cardType ==
                        CardStateMachine.CardType.CLESS)
                        state.success()
                    else if(state.state == CardStateMachine.CardStatus.START_GO_ON_CHIP &&
                        nextClessCommand ==Command.EMVTransactionStop){
                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                        state.success()
                    }
                    else if(state.state == CardStateMachine.CardStatus.FINISH){
                        state.success()
                    }
                    else state.error(40)
                }
                Command.RawCommand -> {
                    val rawData = data[Parameter.RawResponse]?.toString() ?: ""
                    val lastCmd = lastCommand
                    if (lastCmd != null && lastCmd == Command.EMVStartTransaction) {
                        // GetCard with RawCmd
                        if (rawData.isNotEmpty()) {
                            rebuildGetCardOutput(parseTagsReceived(rawData))
                        }

                        when (lastResponseType) {
                            ResponseType.CONTACT_AMOUNT_DOL -> {
                                state.gotCard(CardStateMachine.CardType.CHIP)
                            }
                            ResponseType.CONTACTLESS_AMOUNT_DOL -> {
                                nextClessCommand = Command.EMVTransactionData
                                state.gotCard(CardStateMachine.CardType.CLESS)
                            }
                            ResponseType.CONTACTLESS_ONLINE_DOL -> {
                                nextClessCommand = Command.EMVCompleteTransaction
                                state.gotCard(CardStateMachine.CardType.CLESS)
                            }
                            ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                                nextClessCommand = Command.EMVTransactionStop
                                state.gotCard(CardStateMachine.CardType.CLESS)
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }
                    else if (lastCmd != null && lastCmd == Command.EMVTransactionData && nextClessCommand != Command.EMVTransactionData) {
                        // GoOnChip with RawCmd
                        if (rawData.isNotEmpty()) {
                            // For a contactless goOnChip the raw reply becomes the GOC tag data
                            // without filtering, sized in bytes, so 40 hex characters give "020".
                            val nBytes = rawData.length / 2
                            gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, nBytes.toLong()))
                            gocOutTagsField.build().getData().putBytes(DataConverter.toByteArray(rawData))
                        }
                        // An expected completion means the transaction goes online; an expected
                        // stop leaves the state step to the reply of the stop queued by
                        // continueGoOnChip.
                        if (nextClessCommand == Command.EMVCompleteTransaction) {
                            state.wentOnChip(CardStateMachine.TransType.ONLINE)
                        }
                        else if (nextClessCommand != Command.EMVTransactionStop) {
                            state.error(40)
                        }
                    }
                    else if (lastCmd != null && lastCmd == Command.EMVTransactionData) {
                        // GoOnChip with RawCmd
                        Logger.d("CardController", "Tags to get: $tagsToGet")
                        if (rawData.isNotEmpty()) {
                            val tagsReceived: MutableMap<Parameter, Any> = parseTagsReceived(rawData)
                            tagsReceived[Parameter.EMVTLVData] = rawData
                            rebuildGoOnChipOutput(tagsReceived)
                        }
                        when (transactionStatusData.getInt()) {
                            0 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                            }
                            1 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                state.success()
                            }
                            2 -> {
                                state.wentOnChip(CardStateMachine.TransType.ONLINE)
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }
                    else if (lastCmd != null && lastCmd == Command.EMVCompleteTransaction) {
                        // FinishTrans with RawCmd
                        if (rawData.isNotEmpty()) {
                            // Completion raw reply: the raw bytes become the FNC tag data with
                            // their byte count as size.
                            val nBytes = rawData.length / 2
                            fncOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, nBytes.toLong()))
                            fncOutTagsField.build().getData().putBytes(DataConverter.toByteArray(rawData))
                        }
                    }
                }
                else -> {
                    Logger.d("CardController", "onResponse: No action for this command: $command")
                }
            }
            // Every successful reply continues the queue, including commands that only reach the
            // else branch above.
            runNext()
        }
        else {        // Failure response
            val strErrorCode: String? = data[Parameter.ErrorCode]?.toString()
            var errorCode = ErrorCode.UnknownError
            if (!strErrorCode.isNullOrEmpty()) {
                errorCode = ErrorCode.valueOf(strErrorCode)
            }
            Logger.d("CardController", "$strErrorCode - $errorCode")
            // Cancellation and aborted PIN entry both give 13; aborted PIN entry also tells the
            // PIN display callback.
            if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand ||
                errorCode == ErrorCode.PIN_ENTRY_ABORTED) {
                if (errorCode == ErrorCode.PIN_ENTRY_ABORTED) {
                    callbacks.onShowPinEntry(18, "PinEntryCancelled", amount())
                }
                state.error(13)
            }
            else if (errorCode == ErrorCode.TimeoutExpired) {
                state.error(12)
            }
            else if (errorCode == ErrorCode.CardInterfaceGeneralError) {
                state.error(71)
            }
            else if (errorCode == ErrorCode.CardReaderGeneralError) {
                state.error(62)
            }
            else if(errorCode == ErrorCode.ContactlessApplicationError || errorCode == ErrorCode.ContactlessNotPermitted) {
                state.error(85)
            }
            else if(errorCode == ErrorCode.NonEMVCardOrCardError) {
                state.error(60)
            }
            else if(errorCode == ErrorCode.ApplicationBlocked ||
                errorCode == ErrorCode.AIDNotInListOfMutuallySupportedAIDs) {
                state.error(71)
            }
            else if(errorCode == ErrorCode.BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued || errorCode == ErrorCode.TRACK_READ_ERROR) {
                state.error(41)
            }
            else if(errorCode == ErrorCode.CardBlocked) {
                state.error(67)
            }
            else if(errorCode == ErrorCode.CardNotPresentOrNotFullyInserted) {
                state.error(61)
            }
            else if(errorCode == ErrorCode.CardReaderBusy) {
                state.error(44)
            }
            else if(errorCode == ErrorCode.InstructionNotSupportedByThisReader) {
                state.error(777)
            }
            else if(errorCode == ErrorCode.NoMutuallySupportedAIDs) {
                if(isCardInserted) state.error(70)
                else state.error(84)
            }
            else if(errorCode == ErrorCode.P2PEncryptionError) {
                // Key selection and the retry go to the back of the queue, after any commands
                // still waiting; runningCommand is kept and the common failure handling below is
                // skipped.
                available.add(Command.SelectE2EKey)
                if (runningCommand != null) {
                    available.add(runningCommand!!)
                } else {
                    available.add(Command.EMVTransactionStop)
                }
                runNext()
                return
            }
            else if(errorCode == ErrorCode.MandatoryEMVTLVDataMissing && Command.valueOf(command) ==
                Command.EMVTransactionData){
                // Missing TLV data for EMVTransactionData gives 42 when no PIN key locator is
                // loaded and 40 otherwise.
                if(pinpadController.keyLocator.isNullOrBlank()) state.error(42)
                else state.error(40)
            }
            else {
                state.error(40)
            }
            Logger.d("CardController", "onResponse - Failed runningCommand = $runningCommand")
            runningCommand = null
        }
        Logger.d("CardController", "onResponse: executed $command")

    }

    /**
     * Forwards device progress to the UI callbacks. PIN messages update tryCount and show the PIN
     * entry with the amount, so prompts first, retry, last give counts 0, 1, 2. Messages about
     * final application selection show the label at selectedIndex; other messages are shown as
     * they are, and CardInserted also sets isCardInserted. A non-zero callback result becomes a
     * state error.
     */
    override fun onProgress(message: ProgressMessage, additionalMessage: String) {

        Logger.d(TAG, "onProgress - $message - $additionalMessage")

        val res: Int
        if (message.toString().contains("PinEntry")) {
            if (message == ProgressMessage.FirstPinEntryPrompt) {
                tryCount = 0
            }
            if (message == ProgressMessage.RetrytPinEntryPrompt
                || message == ProgressMessage.LasttPinEntryPrompt
                || message == ProgressMessage.PinEntryFailed
            ) {
                ++tryCount
            }
            Logger.d(TAG, "onProgress: tryCount = $tryCount")
            res = callbacks.onShowPinEntry(
                Message.getId(message),
                message.toString(),
                amount()
            )
        } else if (additionalMessage.contains(
                FINAL_APPLICATION_SELECTION
            )
        ) {
            res =
                callbacks.onShowMessage(
                    5,
                    "SELECIONADO: ${listOfLabelsToBeSelected[selectedIndex]}"
                )
            Logger.d(TAG, "onShowMessage - ${Message.getId(message)} - $message")
        } else {
            res = callbacks.onShowMessage(Message.getId(message), message.toString())
            Logger.d(TAG, "onShowMessage - ${Message.getId(message)} - $message")
            if (message == ProgressMessage.CardInserted) {
                isCardInserted = true
            }
        }
        if (res != 0) {
            state.error(res)
        }
    }

    /**
     * Turns state transitions into outputs: GOT_CARD sends GCR, WENT_ON_CHIP sends GOC, SUCCESS
     * sends FNC only when coming from FINISH, ERROR sends the code for the request whose state was
     * left, and ABORT calls onAbort. Other SUCCESS transitions send nothing.
     */
    override fun on(from: CardStateMachine.CardStatus?, to: CardStateMachine.CardStatus?) {
        Logger.d(TAG, "on - from: $from - to: $to")

        when (to) {
            CardStateMachine.CardStatus.GOT_CARD -> {
                buildOutput("GCR", 0)
            }
            CardStateMachine.CardStatus.WENT_ON_CHIP -> {
                buildOutput("GOC", 0)
            }
            CardStateMachine.CardStatus.SUCCESS -> {
                if (from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput("FNC", 0)
                }
            }
            CardStateMachine.CardStatus.ERROR -> {
                when (from) {
                    CardStateMachine.CardStatus.START_GET_CARD -> {
                        // Error 60 records CARD_SWIPED and 70 records CARD_INSERTED; the error
                        // output itself carries only the code.
                        lastCardReadStatus =
                            when (state.error) {
                                60, 61, 50, 76 -> CARD_SWIPED
                                70, 84 -> CARD_INSERTED
                                else -> CARD_READ_SUCCESS
                            }
                        buildOutput("GCR", state.error)
                    }
                    CardStateMachine.CardStatus.START_GO_ON_CHIP -> {
                        buildOutput("GOC", state.error)
                    }
                    CardStateMachine.CardStatus.FINISH -> {
                        buildOutput("FNC", state.error)
                    }
                    else -> Logger.e(TAG, "Wrong state change")
                }
            }
            CardStateMachine.CardStatus.ABORT -> callbacks.onAbort()
            else ->
                Logger.e(TAG, "Wrong state change")
        }
    }

    /**
     * Accepted only for chip cards, otherwise 10. The input is an N(2)-sized field; the first
     * three characters of its data are skipped and the rest is parsed as hex TLV into Parameter
     * overrides that replace any earlier set. Unknown tags are dropped and any exception gives 11.
     * TLV "9F0206000000001000" maps the Parameter for 9F02, if any, to "000000001000".
     */
    fun changeParameter(input: String): Int {
        Logger.d(TAG, "change - begin - input: $input")
        var ret: Int
        if (state.cardType != CardStateMachine.CardType.CHIP)
            ret = 10
        else
            try {
                val field = DynamicField(DataNumber.N(2), false)
                val decoder = Format(field)
                decoder.feed(input)
                val data = field.data.toString()
                val tlvData = data.substring(3)
                val length = tlvData.length

                Logger.d(TAG, "tlvData: $tlvData")

                val tagsMap = HashMap<Parameter, Any>()

                var index = 0
                while (index < length) {
                    var tag = lengthSubString(tlvData, index, 2)
                    index += 2
                    if (tagHasTwoBytes(tag)) {
                        tag += lengthSubString(tlvData, index, 2)
                        index += 2
                    }
                    var len = lengthSubString(tlvData, index, 2).toInt(16)
                    index += 2
                    // long form: the low bits give the number of bytes holding the length
                    if (len > 127) {
                        val lenBytesNumber = len - 128
                        len = lengthSubString(tlvData, index, lenBytesNumber * 2).toInt(16)
                        index += lenBytesNumber * 2
                    }
                    val value = lengthSubString(tlvData, index, len * 2)
                    index += len * 2
                    val enumTag = Parameter.getEnumByTag(tag)
                    if (enumTag != null) {
                        tagsMap[enumTag] = value
                    }
                }
                changeParameters = tagsMap

                ret = 0

                Logger.d(
                    TAG,
                    "change - end - map: $changeParameters - ret: Pinpad.PP_OK"
                )
            } catch (e: Exception) {
                Logger.e(TAG, "change (param problems): ", e)
                ret = 11
            }
        return ret
    }

    //region GetCardResume
    inner class GetCardResume(
        private val acquirerId: String,
        private val type: Int,
        private val filter: Map<Int, HashSet<Int>>
    ) {

        /**
         * Does nothing once aborted. Otherwise it loads the table for the acquirer, filters its
         * applications by type and by the acquirer and record filter, decides whether contactless
         * stays enabled for this amount, and rebuilds the public key list. It then raises
         * isInitializing and requests the firmware checksum, whose reply in onResponse queues the
         * configuration commands.
         */
        fun run() {
            Logger.d(
                TAG,
                "GetCardResumer: acquirerId $acquirerId, type $type, filter $filter"
            )
            if (cardState != CardStateMachine.CardStatus.ABORT) {
                Logger.d(TAG, "table.prepare - acquirerId $acquirerId")
                table.prepare(acquirerId)
                Logger.d(TAG, "table.prepare - type $type , filter $filter")
                table.filterApplicationIdentifiers(type, filter)
                if (isClessEnabled) {
                    isClessEnabled = table.canEnableCless(amount())
                }
                Logger.d(TAG, "GetCardResumer.run - isClessEnabled = $isClessEnabled")
                val pks = table.publicKeys()
                publicKeys.clear()

                Logger.d(TAG, "PKs loaded from table: $pks")
                for (pk in pks!!) {
                    Logger.d(TAG, "pk = $pk")
                    // Exponent "03" is kept; every other value is sent as "FF".
                    val exp = if (pk.EXP!! == "03") "03" else "FF"
                    publicKeys.add(
                        PublicKey(
                            pk.RID!!,
                            pk.CAPKIDX!!,
                            pk.MOD!!,
                            exp
                        )
                    )
                }
                // Set before the request so that onResponse recognises the reply as the first
                // checksum of this getCard.
                isInitializing = true
                manager.getFirmwareChecksumInfo(CardControllerHandler())
                Logger.d(TAG, "GetCardResumer.run - End")
            }
        }
    }
//endregion

}
