/*
 * Answers a version-read response from the device and, on success, starts a second request whose
 * response produces the "GIN" result. On an error code it reports "GIN" with code 40 straight
 * away. Otherwise it takes the hardware type and a major.minor firmware text, then posts a GetInfo
 * event whose callback is an inner handler. That inner handler reads the terminal capabilities,
 * works out the owner-lock state and builds a fixed-width record from the first response's values
 * and its own data. Both handlers report only through the shared outputHandler.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.Config
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.PinpadController
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ReaderVersionInfoMultiplatform
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.GetInfo

class GetInfoHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {
    companion object {
        private const val TAG = "GetInfoHandler"
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "ReadVersion - onProgress: $message - $additionalMessage")
    }

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "ReadVersion - onResponse: $data")
        if (ResponseCode.valueOf(data[Parameter.ResponseCode].toString()) == ResponseCode.Error) {
            outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
        } else {
            val readerVersionInfo = data[Parameter.ReaderVersionInfo]
            Logger.d(TAG, "ReadVersion: onResponse - $readerVersionInfo")

            // The `!!` throws a NullPointerException when the response has no ReaderVersionInfo
            // entry.
            val modelHw = ReaderVersionInfoMultiplatform.getHardwareType(readerVersionInfo!!)
            // Joins the major and minor versions with a dot, so 3 and 12 give "3.12".
            val firmwareVersion = "${ReaderVersionInfoMultiplatform.getMajorVersion(readerVersionInfo)}.${ReaderVersionInfoMultiplatform.getMinorVersion(readerVersionInfo)}"
            // This handler captures modelHw and firmwareVersion from the first response, so it
            // must only run after them.
            val readStatusHandler = object : DeviceResponseHandler {

                override fun onProgress(message: ProgressMessage, additionalMessage: String) {
                    Logger.d(TAG, "readCapabilities - onProgress: $message - $additionalMessage")
                }

                override fun onResponse(data: Map<Parameter, Any>) {
                    Logger.d(TAG, "readCapabilities - onResponse: $data")
                    if (ResponseCode.valueOf(data[Parameter.ResponseCode].toString()) == ResponseCode.Error) {
                        outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
                        return
                    }

                    // Cuts or pads the firmware text to exactly 19 characters; "3.12" gets 15
                    // trailing spaces.
                    var firm = firmwareVersion.substring(0, 19.coerceAtMost(firmwareVersion.length))
                    for (w in firmwareVersion.length until 19) {
                        firm += " "
                    }

                    val s = data[Parameter.TerminalCapabilities].toString()
                    // Takes the characters at indices 14 and 15 of the capabilities text, which
                    // must be at least 16 characters long or substring throws.
                    val ownerLockCode = s.substring(14, 16)

                    val ownerLockStatus = when (ownerLockCode) {
                        "1D" -> PinpadController.OwnerLockState.LOCKED
                        "0F" -> PinpadController.OwnerLockState.ENABLED
                        "07" -> PinpadController.OwnerLockState.DISABLED
                        "03" -> PinpadController.OwnerLockState.UNSUPPORTED
                        else -> PinpadController.OwnerLockState.UNKNOWN
                    }

                    // Any code other than the four known ones ends the request with code 40
                    // instead of a partial record.
                    if (ownerLockStatus == PinpadController.OwnerLockState.UNKNOWN) {
                        outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
                        return
                    }

                    // The lock state's string form follows the 19 padded firmware characters.
                    firm += ownerLockStatus

                    val prottype = "C"

                    val vendorFormat = DataAlphaNumeric.A(20).putString("INGENICO")
                    val model = DataAlphaNumeric.A(19)
                    val protocolFormat = DataAlphaNumeric.A(1).putString(prottype)
                    val firmFormat = DataAlphaNumeric.A(20)
                    val specVersion = DataAlphaNumeric.A(4).putString(Config.specVersion)
                    val bcLibVersion = DataAlphaNumeric.A(16).putString(Config.bcLibVersion)
                    val freeUsage = DataAlphaNumeric.A(20)

                    // Fields are written in this order with widths 20, 19, 1, 20, 4, 16 and 20, so
                    // 100 characters in all; the protocol field has no pad character given.
                    val format = Format(
                        listOf(
                            FixedField.field(vendorFormat, ' '), // Vendor
                            FixedField.field(model, ' '), // Model
                            FixedField.field(protocolFormat), // Protocol type
                            FixedField.field(firmFormat, ' '), // Firmware version
                            FixedField.field(specVersion, ' '), // Spec version
                            FixedField.field(bcLibVersion, ' '), // BC library version
                            FixedField.field(freeUsage, ' ') // Free usage
                        )
                    )

                    // The model text is the hardware type followed by ";256KB".
                    model.putString("$modelHw;256KB")
                    firmFormat.putString(firm)
                    // Characters 0x00 to 0x19 are removed from the serial number before it goes
                    // into the free-usage field.
                    freeUsage.putString(data[Parameter.InterfaceDeviceSerialNumber].toString().replace("[\\x00-\\x19]".toRegex(), ""))
                    Logger.d(TAG, "Calling output handler: $format")
                    // Code 0 marks success and carries the formatted record.
                    outputHandler.onPinpadResult(PinpadOutput("GIN", format.toString(), 0))
                }
            }
            // The final "GIN" result for a successful version read comes only from
            // readStatusHandler's callback.
            EventQueue.post(GetInfo(callback = readStatusHandler))
        }
        Logger.d(TAG, "ReadVersion - onResponse - end")
    }
}
