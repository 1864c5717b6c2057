/*
 * A value fed only with ASCII digits 0-9, so signs and spaces are refused while empty text passes;
 * N(n) allows at most n digits, and copy keeps length and text.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/** Decimal digits. */
public class DataNumber extends DataString {
    private DataNumber(int length) {
        super(length);
    }

    public static DataNumber N(int length) {
        return new DataNumber(length);
    }

    @Override
    protected boolean isValid(String s) {
        return s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    @Override
    public DataString copy() {
        return N(getLength()).putString(getString());
    }
}
