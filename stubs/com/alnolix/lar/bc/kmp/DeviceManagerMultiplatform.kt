// Stand-in for the card reader (the reader SDK's device manager): a plain simulated reader with no EMV
// kernel. Each call answers its handler at once with its Command and ResponseCode, as the reader does.
package com.alnolix.lar.bc.kmp

import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ReaderVersionInfoMultiplatform
import com.alnolix.lar.bc.rua.ResponseCode

class DeviceManagerMultiplatform {
    /** What readVersion answers. */
    var version = ReaderVersionInfoMultiplatform("RP750x", 3, 12)

    /** What readCapabilities answers; characters 14-15 hold the owner-lock byte. */
    var capabilities = "E0F0C8F000B0A00F"

    var serialNumber = "RP750X0001"

    /** Commands that this reader answers with an error. */
    val failing = mutableSetOf<Command>()

    fun readVersion(handler: DeviceResponseHandler) {
        answer(handler, Command.ReadVersion, mapOf(Parameter.ReaderVersionInfo to version))
    }

    fun readCapabilities(handler: DeviceResponseHandler) {
        answer(handler, Command.ReadCapabilities, mapOf(
            Parameter.TerminalCapabilities to capabilities,
            Parameter.InterfaceDeviceSerialNumber to serialNumber))
    }

    private fun answer(handler: DeviceResponseHandler, command: Command, data: Map<Parameter, Any>) {
        if (command in failing) {
            handler.onResponse(mapOf(Parameter.Command to command, Parameter.ResponseCode to ResponseCode.Error,
                Parameter.ErrorCode to ErrorCode.CardReaderGeneralError))
        } else {
            handler.onResponse(mapOf(Parameter.Command to command, Parameter.ResponseCode to ResponseCode.Success) + data)
        }
    }

    companion object {
        private val manager = DeviceManagerMultiplatform()

        /** The one reader. */
        @JvmStatic
        fun getManager() = manager
    }
}
