package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceConfigMultiplatform
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler

class CardController(
    private var table: TableController,
    private val context: Any,
    private val manager: DeviceManagerMultiplatform,
    private var pinpadController: PinpadController,
    private var callbacks: PinpadCallbacks,
    private val commands: List<Command>
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    private var isInitializing = false
    private var isCardInserted = false
    /**
     * lastCommand and lastResponseType record which step a later RawCommand reply completes.
     */
    private var lastResponseType: ResponseType? = null
    private var lastCommand: Command? = null
    private var runningCommand: Command? = null
    /**
     * nextClessCommand records the contactless step that follows. The RawCommand and
     * EMVTransactionStop handling also use it to tell contactless from contact flows.
     */
    private var nextClessCommand: Command? = null
    private var selectedIndex: Int = 0

    private var amount : String? = null

    private lateinit var cardTypeData: DataString
    private lateinit var transactionStatusData: DataNumber

    private var tagsToGet: StringBuilder? = null
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var gocOutTagsField: DynamicField
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var fncOutTagsField: DynamicField
    /**
     * The label and AID lists are parallel: an index selects the same entry in both.
     */
    private lateinit var listOfAidsToBeSelected : ArrayList<String>
    private lateinit var listOfLabelsToBeSelected : ArrayList<String>

    private val available = mutableListOf<Command>()
    private val state = CardStateMachine(this)


    override fun onResponse(data: Map<Parameter, *>) {
        val command: String = data[Parameter.Command]?.toString()?: "Command not valid"
        val response = data[Parameter.ResponseCode]?.toString() ?: ""
        val responseCode = ResponseCode.valueOf(response)
        Logger.d("CardController", "onResponse with data: $data")
        if (responseCode != ResponseCode.Error) {
            when(Command.valueOf(command)) {
                Command.GetFirmwareChecksumInfo -> {
                    // Only the first checksum reply after initialization decides which commands
                    // are added. A matching stored checksum adds only the AID and DOL setup plus
                    // the transaction start. Otherwise the full command list passed in is added.
                    if (isInitializing) {
                        // Check if we need to update the config file or not.
                        isInitializing = false
                        val newChecksum = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                        val currentChecksum = DeviceConfigMultiplatform.parseCfgChecksum(newChecksum)
                        val storedChecksum = DeviceConfigMultiplatform.loadCfgChecksum(context)
                        Logger.d("CardController", "Current checksum: $currentChecksum")
                        Logger.d("CardController", "Stored Checksum: $storedChecksum")
                        // Commands added before this reply are dropped, so only the set chosen
                        // here remains.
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
                        // Outside initialization the reported checksum is stored, so the next
                        // initialization that sees the same value skips the full command list.
                        val newChecksum = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                        val nextChecksum = DeviceConfigMultiplatform.parseCfgChecksum(newChecksum)
                        DeviceConfigMultiplatform.storeCfgChecksum(context, nextChecksum)
                        Logger.d("CardController", "New checksum: $nextChecksum")
                    }
                }
                Command.EMVStartTransaction -> {
                    val type = data[Parameter.ResponseType]?.toString() ?: ""
                    val responseType = ResponseType.valueOf(type)
                    if (responseType == ResponseType.LIST_OF_AIDS) {
                        val list = data[Parameter.ListOfApplicationIdentifiers] as List<Any?>?
                        if (list != null) {
                            listOfLabelsToBeSelected = ArrayList(list.size)
                            listOfAidsToBeSelected = ArrayList(list.size)
                            for (obj in list) {
                                // A null entry in the AID list throws here.
                                val application = ApplicationIdentifier.getInstanceByRua(obj!!)
                                listOfLabelsToBeSelected.add(application.getApplicationLabel())
                                listOfAidsToBeSelected.add(application.getAID())
                            }
                            Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                            // Only AIDs offered by the card that are also in the table count. A
                            // null table gives no matches, so the menu lists the card's own
                            // labels.
                            val aids = table.applicationIdentifiers()?.filter { listOfAidsToBeSelected.contains(it.getAID()) } ?: emptyList()
                            // With exactly one match there is no menu. Both lists shrink to that
                            // entry and selectedIndex points at it.
                            if (aids.size == 1) {
                                Logger.d("CardController", "Selected the matched AID")
                                val args = mutableMapOf<Parameter, Any>()
                                args[Parameter.Command] = Command.EMVFinalApplicationSelection
                                args[Parameter.ApplicationIdentifier] = aids[0].getAID()!!

                                listOfLabelsToBeSelected.clear()
                                listOfAidsToBeSelected.clear()
                                listOfLabelsToBeSelected.add(aids[0].getDEFLABEL())
                                listOfAidsToBeSelected.add(aids[0].getAID())
                                selectedIndex = 0

                                manager.sendCommand(args, CardControllerHandler())
                            }
                            else {
                                // With several matches the menu shows only those, using the
                                // table's default labels. With none, the card's labels from above
                                // are shown unchanged.
                                if (aids.size > 1) {
                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()
                                    aids.forEach {
                                        listOfLabelsToBeSelected.add(it.getDEFLABEL())
                                        listOfAidsToBeSelected.add(it.getAID())
                                    }
                                }
                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                callbacks.onShowMenu(4, null, listOfLabelsToBeSelected.toTypedArray(), SelectAppHandler)
                            }
                        }
                    }
                    else if (data[Parameter.ResponseType] == ResponseType.MAGNETIC_CARD_DATA ||
                        data[Parameter.CardType] == CardType.MagneticStripe) {
                        buildMagGetCardOutput(data)
                        available.add(Command.EMVTransactionStop)
                    }
                    else {
                        buildGetCardOutput(data)
                        val type = data[Parameter.ResponseType]?.toString() ?: ""
                        val responseType = ResponseType.valueOf(type)
                        // When extra tags were requested, a RawCommand is added and the command
                        // and response type are kept. The RawCommand branch then fetches the tags
                        // and makes the state change that would otherwise happen here.
                        if (tagsToGet!!.length > 0 && responseType != ResponseType.CONTACT_AMOUNT_DOL) {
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
                            // For a response DOL the card step is over. The stop is added, and
                            // nextClessCommand tells the stop handling that this was contactless.
                            available.add(Command.EMVTransactionStop)
                        }
                        else {
                            // 40 is the fallback error used throughout this handler.
                            state.error(40)
                        }
                    }
                }
                Command.EMVFinalApplicationSelection -> {
                    buildGetCardOutput(data)
                    state.gotCard(CardStateMachine.CardType.CHIP)
                }
                Command.EMVTransactionData -> {
                    // Tags requested during the card-read step are discarded before the go-on-chip
                    // output is built.
                    tagsToGet!!.clear()
                    val type = data[Parameter.ResponseType]?.toString() ?: ""
                    val responseType = ResponseType.valueOf(type)
                    if (responseType == ResponseType.CONTACT_RESPONSE_DOL) {
                        available.add(Command.EMVTransactionStop)
                    }
                    buildGoOnChipOutput(data, false)
                    Logger.d("CardController", "onResponse: $transactionStatusData")
                    // transactionStatusData is filled by buildGoOnChipOutput, so this check must
                    // follow that call. Status 0 is offline, 1 is offline and already successful,
                    // 2 is online, and any other value is error 40.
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
                Command.EMVCompleteTransaction -> {
                    buildFinishOutput(data)
                }
                // The meaning of a stop depends on the state it ends. Card type "00" while still
                // getting a card counts as a magnetic read. The contactless and finish states end
                // in success, and any other state is an error.
                Command.EMVTransactionStop -> {
                    if(state.isGettingCard() && cardTypeData.getString() == "00")
                        state.gotCard(CardStateMachine.CardType.MAG)
                    else if(state.getState() == CardStateMachine.CardStatus.WENT_ON_CHIP)
                        state.success()
                    else if(state.getState() == CardStateMachine.CardStatus.GOT_CARD && state.getCardType() ==
                        CardStateMachine.CardType.CLESS)
                        state.success()
                    else if(state.getState() == CardStateMachine.CardStatus.START_GO_ON_CHIP &&
                        nextClessCommand ==Command.EMVTransactionStop){
                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                        state.success()
                    }
                    else if(state.getState() == CardStateMachine.CardStatus.FINISH){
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
                            // The raw reply is hex text, two characters per byte. For example,
                            // "9F2701" is 3 bytes and is written as the zero-padded size "003".
                            val nBytes = rawData.length / 2
                            gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, nBytes.toLong()))
                            gocOutTagsField.build().getData().putBytes(DataConverter.toByteArray(rawData))
                        }
                        // A pending complete step moves the state to online. A pending stop leaves
                        // the state as it is, because the EMVTransactionStop response finishes it.
                        // Anything else is an error.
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
                            // The whole raw TLV string is kept next to the parsed tags.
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
            // Every non-error response ends here. On the failure path below, only the encryption
            // retry calls runNext().
            runNext()
        }
        else {        // Failure response
            val strErrorCode: String? = data[Parameter.ErrorCode]?.toString()
            var errorCode = ErrorCode.UnknownError
            // A missing or empty error code stays UnknownError and ends in the fallback error 40.
            if (!strErrorCode.isNullOrEmpty()) {
                errorCode = ErrorCode.valueOf(strErrorCode)
            }
            Logger.d("CardController", "$strErrorCode - $errorCode")
            if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand ||
                errorCode == ErrorCode.PIN_ENTRY_ABORTED) {
                // Both cancel cases end as error 13. A PIN abort also reports the cancelled entry
                // first.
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
                // The same error maps to 70 when a card is inserted and to 84 otherwise.
                if(isCardInserted) state.error(70)
                else if(!isCardInserted) state.error(84)
            }
            else if(errorCode == ErrorCode.P2PEncryptionError) {
                // An encryption failure is retried: key selection is queued, then the command that
                // failed, or a stop when none was running. The early return skips the reset of
                // runningCommand below, so the retry keeps it.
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
                // A missing mandatory tag on EMVTransactionData maps to 42 when no key locator is
                // set, and to 40 otherwise.
                val keyLocKey=     pinpadController.getKeyLocator()
                if(keyLocKey.isNullOrBlank()) state.error(42)
                else state.error(40)
            }
            else {
                state.error(40)
            }
            Logger.d("CardController", "onResponse - Failed runningCommand = $runningCommand")
            // On failure the running command is cleared, except on the encryption retry path.
            runningCommand = null
        }
        Logger.d("CardController", "onResponse: executed $command")

    }

}
