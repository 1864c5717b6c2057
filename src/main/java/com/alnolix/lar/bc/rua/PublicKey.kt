package com.alnolix.lar.bc.rua

import com.alnolix.lar.bc.controller.helper.DataConverter
import java.security.MessageDigest

/** A certification authority public key as submitted to the reader; all values are hex text. */
class PublicKey(
    val rID: String,
    val cAPublicKeyIndex: String,
    val key: String,
    val exponentOfPublicKey: String
) {
    /** EMV check value: SHA-1 of RID, index, modulus and exponent, upper-case hex. */
    val checksum: String
        get() = DataConverter.bytesToHex(MessageDigest.getInstance("SHA-1")
            .digest(DataConverter.convertHexToByteArray(rID + cAPublicKeyIndex + key + exponentOfPublicKey)))

    val formattedString: String
        get() = "RID=$rID index=$cAPublicKeyIndex exponent=$exponentOfPublicKey modulus=$key checksum=$checksum"

    override fun toString(): String = formattedString
}
