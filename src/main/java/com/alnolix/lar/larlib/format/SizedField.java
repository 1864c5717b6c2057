package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataHex;

/**
 * A length, then the value padded on the right to its data's full length. The length has as many
 * digits as the largest length needs and counts bytes for hex data, e.g. H(32) gives "07" and 14
 * hex digits, then 18 pad characters. A read value keeps only its length's characters.
 */
public class SizedField extends FormatField {
    private final DataString data;
    private final char pad;
    private final int unit;
    private final int digits;

    private SizedField(DataString data, char pad, String id) {
        super(id);
        this.data = data;
        this.pad = pad;
        this.unit = data instanceof DataHex ? 2 : 1;
        this.digits = String.valueOf(data.getLength() / unit).length();
    }

    public static SizedField fieldWithSize(DataString data, char pad) {
        return new SizedField(data, pad, "");
    }

    public static SizedField fieldWithSize(DataString data, char pad, String id) {
        return new SizedField(data, pad, id);
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    public int read(String input, int pos) {
        int chars = number(take(input, pos, digits)) * unit;
        if (chars > data.getLength()) {
            throw new IllegalArgumentException("length " + chars + " above " + data.getLength());
        }
        data.feed(take(input, pos + digits, data.getLength()).substring(0, chars));
        return pos + digits + data.getLength();
    }

    @Override
    public void write(StringBuilder out) {
        String value = data.getString();
        out.append(pad(String.valueOf(value.length() / unit), digits, '0', true));
        out.append(pad(value, data.getLength(), pad, false));
    }

    @Override
    public FormatField copy() {
        return new SizedField(data.copy(), pad, id());
    }
}
