/*
 * Builds table-load record strings for the three record types the tests load: AIDs (type 1), CA
 * public keys (type 2) and revoked entries (type 3). Each builder joins its fixed-width fields,
 * and record puts the length in front.
 */
package com.alnolix.lar.bc

/**
 * Table-load records (TLR) as the application sends them: a 3-digit length counting itself, the
 * record type, then the record's fields.
 */
object TestRecords {
    /**
     * aidHex is preceded by its byte count and zero-padded to 32 hex digits, so A0000000031010
     * gives 07, then the AID and 18 zeros. The label is space-padded to 16, and GCR's menu shows
     * it in that form. With its default 00010000, ctlsTrnLim is the limit that a GCR amount of
     * 000000070000 exceeds in GoOnChipTest.
     */
    fun aid(
        acq: String, recIdx: String, aidHex: String, label: String = "CREDITO", appType: String = "01",
        ctlsMode: String = "1", ctlsTrnLim: String = "00010000"
    ) = record(
        "1" + acq + recIdx + "%02d".format(aidHex.length / 2) + aidHex.padEnd(32, '0') + appType +
            label.padEnd(16) + "03" + "008C00020000" + "0769862" + "MERCHANT".padEnd(15) + "5999" + "TERM0001" +
            "E0F8C8" + "6000F0A001" + "22" + "DC4000A800" + "0010000000" + "DC4004F800" + "00000000" + "R" +
            "1" + ctlsMode + ctlsTrnLim + "00000000" + "00001388" + "0002" + "0".repeat(40) +
            "9F3704".padEnd(40, '0') + "Y1Z1Y3Z3" + "1" + "0".repeat(30)
    )

    /**
     * The exponent length is written as "00" plus its byte count, then the exponent padded to 6
     * digits, so exponent 03 gives 001 and 030000. The modulus gets a three-digit byte count and
     * is zero-padded to 496 digits. A 176-byte modulus gives 176, then 352 digits and 144 zeros.
     */
    fun capk(acq: String, recIdx: String, rid: String, index: String, exp: String, mod: String) = record(
        "2" + acq + recIdx + rid + index + "00" + exp.length / 2 + exp.padEnd(6, '0') +
            "%03d".format(mod.length / 2) + mod.padEnd(496, '0') + "0" + "0".repeat(40) + " ".repeat(42)
    )

    fun revoked(acq: String, recIdx: String, rid: String, index: String, serial: String) =
        record("3" + acq + recIdx + rid + index + serial)

    /**
     * The length counts its own three digits, so a 10-character body gives 013.
     */
    private fun record(body: String) = "%03d".format(body.length + 3) + body
}
