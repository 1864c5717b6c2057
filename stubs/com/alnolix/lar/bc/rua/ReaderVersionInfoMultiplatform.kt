// Stand-in for the reader SDK's version info: what the simulated reader answers to readVersion, and its readers.
package com.alnolix.lar.bc.rua

class ReaderVersionInfoMultiplatform(val hardwareType: String, val majorVersion: Int, val minorVersion: Int) {
    companion object {
        @JvmStatic
        fun getHardwareType(info: Any) = (info as ReaderVersionInfoMultiplatform).hardwareType

        @JvmStatic
        fun getMajorVersion(info: Any) = (info as ReaderVersionInfoMultiplatform).majorVersion

        @JvmStatic
        fun getMinorVersion(info: Any) = (info as ReaderVersionInfoMultiplatform).minorVersion
    }
}
