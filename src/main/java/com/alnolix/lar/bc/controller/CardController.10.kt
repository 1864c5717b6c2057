package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.Message
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.PublicKey
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler

class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    companion object {
        private const val TAG = "CardController"

        private const val FINAL_APPLICATION_SELECTION = "EMVFinalApplicationSelection"

        private const val CARD_READ_SUCCESS = 0
        private const val CARD_SWIPED = 1
        private const val CARD_INSERTED = 2
    }

    private var callbacks: PinpadCallbacks

    private val manager: DeviceManagerMultiplatform

    private val publicKeys: MutableList<PublicKey>
    private var acquirerId: String? = null
    private var amount: String? = null

    private var table: TableController

    private var isClessEnabled: Boolean = false
    private var isInitializing: Boolean = false

    private var tryCount: Int = 0
    private val state: CardStateMachine
    private var lastCardReadStatus: Int = 0

    private var isCardInserted: Boolean = false
    private var selectedIndex = 0
    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private var changeParameters: Map<Parameter, Any>? = null

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {

        Logger.d(TAG, "onProgress - $message - $additionalMessage")

        val res: Int
        // PIN prompts are recognised by name, so any ProgressMessage whose name contains
        // "PinEntry" goes to the PIN callback with the amount.
        if (message.toString().contains("PinEntry")) {
            if (message == ProgressMessage.FirstPinEntryPrompt) {
                // The first prompt restarts the count; retry, last and failed prompts each add
                // one, so after two retries tryCount is 2.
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
            // Requires listOfLabelsToBeSelected to be set and selectedIndex to be within it, or
            // this throws.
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
        // Any non-zero callback result moves the state machine to error with that same code.
        if (res != 0) {
            state.error(res)
        }
    }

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
                // FNC is reported only when success follows FINISH; success from other states
                // emits nothing.
                if (from == CardStateMachine.CardStatus.FINISH) {
                    buildOutput("FNC", 0)
                }
            }
            CardStateMachine.CardStatus.ERROR -> {
                when (from) {
                    CardStateMachine.CardStatus.START_GET_CARD -> {
                        // Records how the card was presented from the error code alone; every
                        // other code leaves the status at CARD_READ_SUCCESS.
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

    fun changeParameter(input: String): Int {
        Logger.d(TAG, "change - begin - input: $input")
        var ret: Int
        // Only chip cards accept parameter changes; anything else returns 10 without parsing.
        if (state.cardType != CardStateMachine.CardType.CHIP)
            ret = 10
        else
            try {
                val field = DynamicField(DataNumber.N(2), false)
                val decoder = Format(field)
                decoder.feed(input)
                val data = field.data.toString()
                // The TLV data is a hex string with two characters per byte, e.g. "9F1A020076"
                // gives tag 9F1A, length 2 and value "0076".
                val tlvData = data.substring(3)
                val length = tlvData.length

                Logger.d(TAG, "tlvData: $tlvData")

                val tagsMap = HashMap<Parameter, Any>()

                var index = 0
                while (index < length) {
                    var tag = lengthSubString(tlvData, index, 2)
                    index += 2
                    // When the first byte marks a two-byte tag, the next byte is appended, giving
                    // a four-character tag.
                    if (tagHasTwoBytes(tag)) {
                        tag += lengthSubString(tlvData, index, 2)
                        index += 2
                    }
                    var len = lengthSubString(tlvData, index, 2).toInt(16)
                    index += 2
                    // long form: the low bits give the number of bytes holding the length
                    if (len > 127) {
                        // E.g. length byte 0x81 means one length byte follows; "C8" then gives 200
                        // bytes, or 400 hex characters.
                        val lenBytesNumber = len - 128
                        len = lengthSubString(tlvData, index, lenBytesNumber * 2).toInt(16)
                        index += lenBytesNumber * 2
                    }
                    val value = lengthSubString(tlvData, index, len * 2)
                    index += len * 2
                    // Tags without a Parameter are skipped, and a repeated tag keeps its last
                    // value.
                    val enumTag = Parameter.getEnumByTag(tag)
                    if (enumTag != null) {
                        tagsMap[enumTag] = value
                    }
                }
                // The map is replaced only after the whole input parses; on an exception the
                // previous map stays and 11 is returned.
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

    //region FooResumer
    inner class GetCardResume(
        private val acquirerId: String,
        private val type: Int,
        private val filter: Map<Int, HashSet<Int>>
    ) {

        fun run() {
            Logger.d(
                TAG,
                "GetCardResumer: acquirerId $acquirerId, type $type, filter $filter"
            )
            // Nothing is loaded once the card flow has been aborted.
            if (getCardState() != CardStateMachine.CardStatus.ABORT) {
                Logger.d(TAG, "table.prepare - acquirerId $acquirerId")
                // The table is prepared for the acquirer before AIDs are filtered and contactless
                // is checked against it.
                table.prepare(acquirerId)
                Logger.d(TAG, "table.prepare - type $type , filter $filter")
                table.filterApplicationIdentifiers(type, filter)
                // Contactless can only be turned off here, never turned on.
                if (isClessEnabled) {
                    isClessEnabled = table.canEnableCless(amount())
                }
                Logger.d(TAG, "GetCardResumer.run - isClessEnabled = $isClessEnabled")
                val pks = table.publicKeys()
                // Keys from an earlier run are dropped so only this table's keys remain.
                publicKeys.clear()

                Logger.d(TAG, "PKs loaded from table: $pks")
                // A null key list or a key with a null field throws here.
                for (pk in pks!!) {
                    Logger.d(TAG, "pk = $pk")
                    // An exponent of "03" is kept; any other value is sent as "FF".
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
                isInitializing = true
                manager.getFirmwareChecksumInfo(CardControllerHandler())
                Logger.d(TAG, "GetCardResumer.run - End")
            }
        }
    }
//endregion
}
