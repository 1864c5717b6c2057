package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

import java.util.Collections;
import java.util.List;

/**
 * A length, then a record of that length holding the inner field. With sizeIncludesItself the
 * length counts its own digits too ("026" is followed by 23 characters). With skipRest, record
 * characters the inner field does not read are skipped; without it they are an error.
 */
public class ComposedField extends FormatField {
    private final DataString size;
    private final boolean sizeIncludesItself;
    private final boolean skipRest;
    private final FormatField inner;

    public ComposedField(DataString size, boolean sizeIncludesItself, boolean skipRest, FormatField inner) {
        super("");
        this.size = size;
        this.sizeIncludesItself = sizeIncludesItself;
        this.skipRest = skipRest;
        this.inner = inner;
    }

    /** The inner field, alone in a list. */
    public List<FormatField> getFields() {
        return Collections.singletonList(inner);
    }

    @Override
    public DataString getData() {
        return size;
    }

    @Override
    public int read(String input, int pos) {
        int digits = size.getLength();
        int length = readNumber(size, input, pos) - (sizeIncludesItself ? digits : 0);
        String record = take(input, pos + digits, length);
        if (inner.read(record, 0) != length && !skipRest) {
            throw new IllegalArgumentException("record of " + length + " not fully read");
        }
        return pos + digits + length;
    }

    @Override
    public void write(StringBuilder out) {
        String record = inner.toString();
        int length = record.length() + (sizeIncludesItself ? size.getLength() : 0);
        out.append(pad(String.valueOf(length), size.getLength(), '0', true)).append(record);
    }

    @Override
    public FormatField copy() {
        return new ComposedField(size.copy(), sizeIncludesItself, skipRest, inner.copy());
    }
}
