/*
 * A value fed only with characters Character.digit reads in base 16, such as 0-9, a-f and A-F;
 * H(n) allows at most n digits, and copy keeps length and text.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/** Hexadecimal digits, two a byte. */
public class DataHex extends DataString {
    private DataHex(int length) {
        super(length);
    }

    public static DataHex H(int length) {
        return new DataHex(length);
    }

    @Override
    protected boolean isValid(String s) {
        return s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    @Override
    public DataString copy() {
        return H(getLength()).putString(getString());
    }
}
