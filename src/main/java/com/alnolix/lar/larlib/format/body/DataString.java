package com.alnolix.lar.larlib.format.body;

import java.nio.charset.StandardCharsets;

/**
 * A text value of at most {@code length} characters; the subclasses say which characters a parsed
 * value may hold.
 */
public abstract class DataString {
    private final int length;
    private String value = "";

    protected DataString(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /** Keeps the first {@code length} characters of the text. */
    public DataString putString(String s) {
        value = s.length() > length ? s.substring(0, length) : s;
        return this;
    }

    public DataString putInt(int i) {
        return putString(Integer.toString(i));
    }

    /** One character a byte, e.g. the bytes of "9F27" give the text "9F27". */
    public DataString putBytes(byte[] bytes) {
        return putString(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    public String getString() {
        return value;
    }

    public int getInt() {
        return Integer.parseInt(value);
    }

    /** Takes a value read from an input; throws IllegalArgumentException if this type refuses it. */
    public void feed(String s) {
        if (!isValid(s)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": invalid value [" + s + "]");
        }
        putString(s);
    }

    protected abstract boolean isValid(String s);

    /** A new value of this type and length, holding the same text. */
    public abstract DataString copy();

    @Override
    public String toString() {
        return value;
    }
}
