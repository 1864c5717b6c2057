/*
 * A value that accepts any text when fed from an input; A(n) makes one holding at most n
 * characters, and copy keeps length and text.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/** Any characters. */
public class DataAlphaNumeric extends DataString {
    private DataAlphaNumeric(int length) {
        super(length);
    }

    public static DataAlphaNumeric A(int length) {
        return new DataAlphaNumeric(length);
    }

    @Override
    protected boolean isValid(String s) {
        return true;
    }

    @Override
    public DataString copy() {
        return A(getLength()).putString(getString());
    }
}
