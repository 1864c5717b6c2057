package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/** One part of a fixed-layout text: it reads itself from an input and writes itself back. */
public abstract class FormatField {
    private final String id;

    protected FormatField(String id) {
        this.id = id;
    }

    /** The id given at creation, "" when none was. */
    public String id() {
        return id;
    }

    /** The field's value; null for fields that only hold other fields. */
    public DataString getData() {
        return null;
    }

    /**
     * Reads the field from {@code input} at {@code pos}.
     * @return the position after the field
     * @throws IllegalArgumentException when the input is too short or holds an invalid value
     */
    public abstract int read(String input, int pos);

    public abstract void write(StringBuilder out);

    /** A new field of the same layout with its own values, for repeated entries. */
    public abstract FormatField copy();

    /** The field's text, as write() builds it. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    static String take(String input, int pos, int n) {
        if (n < 0 || pos + n > input.length()) {
            throw new IllegalArgumentException("input ends before position " + (pos + n) + ": " + input.length());
        }
        return input.substring(pos, pos + n);
    }

    /** Reads a number of {@code into}'s length at {@code pos} into it, and answers its value. */
    static int readNumber(DataString into, String input, int pos) {
        String s = take(input, pos, into.getLength());
        int n = number(s);
        into.feed(s);
        return n;
    }

    static int number(String s) {
        if (!s.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("not a number: [" + s + "]");
        }
        return Integer.parseInt(s);
    }

    static String pad(String s, int width, char pad, boolean left) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) {
            if (left) {
                b.insert(0, pad);
            } else {
                b.append(pad);
            }
        }
        return b.toString();
    }
}
