package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.controller.helper.Math
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import platform.com.ingenico.lar.bc.controller.TableController

internal class CardController(
    private val pinpadMultiplatform: PinpadMultiplatform
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    private var isClessEnabled: Boolean = false
    private var transTime: String = ""
    private var transDate: String = ""
    private var amount: String = ""
    private lateinit var table: TableController
    private lateinit var pinpadController: PinpadController

    private fun configureAIDList(isCless: Boolean): Set<ApplicationIdentifier> {
        val aidList = hashSetOf<ApplicationIdentifier>()
        val table = table.applicationIdentifiers() ?: listOf<AID>()
        for (aid in table) {
            val aidICC = aid.AID
            // AIDs of 10 characters or fewer are skipped. Longer ones split into the first 10
            // characters as rid and the remainder as index.
            if ((aidICC?.length ?: 0) <= 10) continue
            val rid = aidICC?.substring(0, 10) ?: ""
            val index = aidICC?.substring(10) ?: ""

            val appVersions = arrayListOf(
                aid.APPVER1 ?: "0000",
                aid.APPVER2 ?: "0000",
                aid.APPVER3 ?: "0000"
            ).sortedByDescending { it }

            // The list is sorted descending as strings, so [0] is the greatest. For 0096, 0002,
            // 0000 this gives minAidVersion 0096 and maxAidVersion 0002; if all three are 0000,
            // both are 0000.
            val minAidVersion = appVersions[0]
            val maxAidVersion = appVersions.filter { it != "0000" }.let { it.lastOrNull() ?: "0000" }

            // Each tag below carries a fixed length byte, so its value must fill exactly that
            // length. For example, 9F1A02 needs 4 hex digits and 9F160F needs 30. A null field
            // marked with !! throws before anything is added.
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

            // With isCless and CTLSMODE "0", neither branch runs and the AID is dropped through
            // null. A null CTLSMODE does enter this branch.
            val appIdentifier = if (isCless && aid.CTLSMODE != "0") {
                Logger.d("CardController", "Cless AID: $aidICC")
                val floorLimit = aid.CTLSFLRLIM ?: ""
                val cvmLimit = aid.CTLSCVMLIM ?: ""
                val txnLimit = aid.CTLSTRNLIM ?: ""
                val termCaps = aid.TRMCAPAB
                Logger.d("CardController", "floorLimit: $floorLimit, cvmLimit: $cvmLimit, txnLimit: $txnLimit, termCaps: $termCaps")

                // DF6C02000 plus the one digit chosen below makes a 2-byte value. For example,
                // CTLSMODE "3" produces DF6C020002.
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

                // Only modes 3 and 4 get these extra tags. APPTYPE "01" selects 60 and 6C7A...,
                // and every other value selects 40 and 4C7A....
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
                ApplicationIdentifier(rid, index, minAidVersion, maxAidVersion, "00", "01", emvData.toString())
            } else {
                null
            }
            // aidList is a HashSet, so its order does not follow the table order.
            appIdentifier?.also {
                Logger.d("CardController", "AID: $appIdentifier")
                aidList.add(it)
            }
        }
        return aidList
    }

    private fun configureTransaction(): Map<Parameter, Any> {
        Logger.d("CardController", "configureTransaction - begin")
        val table = table.applicationIdentifiers()
        // An empty or null table yields an empty map. Otherwise only the first entry supplies
        // these transaction-wide values.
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
        // amount is read as a decimal number and written as 8 base-16 digits, so 1000 becomes
        // 000003E8. An empty or non-numeric amount throws NumberFormatException here.
        configuration[Parameter.AmountAuthorizedBinary] = DataConverter.toFormattedStr('0', 8, amount.toLong(), 16)
        configuration[Parameter.AmountOtherNumeric] =  "000000000000"
        configuration[Parameter.AmountOtherBinary] = "00000000"
        // This is the same descending sort as in configureAIDList, so the greatest version string
        // is used.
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
        // FFFFFFFF is used when contactless is enabled and 00000000 when it is disabled.
        if (isClessEnabled) {
            configuration[Parameter.OverallContactlessTransactionLimit] = "FFFFFFFF"
        } else {
            configuration[Parameter.OverallContactlessTransactionLimit] = "00000000"
        }

        configuration[Parameter.OnlinePINBlockFormat] = "00"

        val clssPinKeyLocator = pinpadController.getClssPinKeyLocator(pinpadMultiplatform.keyLocatorMapping)
        // Falls back to 00010001 when no contactless PIN key locator is found.
        configuration[Parameter.OnlinePINKeyLocator] = clssPinKeyLocator ?: "00010001"

        configuration[Parameter.TransactionType] = "00"
        Logger.d("CardController", "configureTransaction - end - $configuration")

        return configuration
    }

    private fun lengthSubString(myString: String, start: Int, length: Int): String {
        // The end index is clamped to the string length, while a start beyond the length still
        // throws.
        return myString.substring(start, Math.min(length + start, myString.length))
    }

    private fun tagHasTwoBytes(tag: String): Boolean {
        // Only the first two hex characters, meaning the first byte, are examined.
        val tagByte = lengthSubString(tag, 0, 2).toInt(16)
        // ISO/IEC 8825-1 : A tag is in 2 bytes long if the first 5 bits of its first byte are all ON (0x1F)
        return (tagByte and 0x1F) == 0x1F
    }

    private fun parseListOfEMVTags(psTags: String): MutableList<String> {
        Logger.d("CardController", "parseListOfEMVTags - Begin - psTags: $psTags")
        val tags = mutableListOf<String>()

        var currTag: String
        var pos: Int = 0

        while (pos < psTags.length) {
            // Each step consumes two characters, so psTags must be an even-length hex string; an
            // odd length throws StringIndexOutOfBoundsException.
            currTag = psTags[pos++].toString() + psTags[pos++]
            if ((currTag.toInt(16) and 0x1F) == 0x1F) {
                // ISO/IEC 8825-1 :  A tag is in 2 bytes long if the first 5 bits of its first byte are all ON and continues as long as
                // its subsequent byte has its highest bit with value 1
                var nextByte: String
                // 9F then 02 gives 9F02 because 02 has its high bit clear. So "5F2A9F02" parses to
                // [5F2A, 9F02].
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
        // Only exact uppercase matches are removed, and every duplicate of each is removed.
        tags.removeAll { it == "9F66" || it == "9F6C" || it == "9F6E" }

        Logger.d("CardController", "Removing 9F66, 9F6C and 9F6E: $tags")
    }

}
