package com.alnolix.lar.bc.kmp

import java.io.File

/**
 * The checksum of the configuration last sent to the reader, kept in a file of the data folder
 * (the context) so that a reader that still holds it is not configured again.
 */
object DeviceConfigMultiplatform {
    private const val FILE_NAME = "cfgchecksum"

    /** The checksum as the reader reports it, trimmed and in upper case. */
    fun parseCfgChecksum(checksum: String): String = checksum.trim().uppercase()

    /** The stored checksum, or null when none was stored. */
    fun loadCfgChecksum(context: Any?): String? =
        File(context as File?, FILE_NAME).takeIf { it.exists() }?.readText()

    fun storeCfgChecksum(context: Any?, checksum: String) {
        File(context as File?, FILE_NAME).writeText(checksum)
    }
}
