package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;

/**
 * A size, then exactly that much data: bytes of hex text (the default, e.g. "003" and 6 hex
 * digits) or, with bytes false, characters.
 */
public class DynamicField extends FormatField {
    private final DataString size;
    private final boolean bytes;
    private DataString data;

    public DynamicField(DataString size) {
        this(size, true);
    }

    public DynamicField(DataString size, boolean bytes) {
        super("");
        this.size = size;
        this.bytes = bytes;
        this.data = newData((int) Math.pow(10, size.getLength()) - 1);
    }

    /** Makes new, empty data as long as the size now set says. */
    public DynamicField build() {
        data = newData(size.getInt());
        return this;
    }

    private DataString newData(int count) {
        return bytes ? DataHex.H(2 * count) : DataAlphaNumeric.A(count);
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    public int read(String input, int pos) {
        readNumber(size, input, pos);
        build();
        pos += size.getLength();
        data.feed(take(input, pos, data.getLength()));
        return pos + data.getLength();
    }

    /** An unset size is written as zeros. */
    @Override
    public void write(StringBuilder out) {
        out.append(pad(size.getString(), size.getLength(), '0', true)).append(data.getString());
    }

    @Override
    public FormatField copy() {
        return new DynamicField(size.copy(), bytes);
    }
}
