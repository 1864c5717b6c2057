package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * A value of exactly its data's length. With a pad character it is written padded to that length
 * (on the right, or on the left for field(pad, data)), and when the input ends before it, the
 * missing characters are taken as pad, e.g. a last flag field('1', A(1)) reads "1" from no input.
 */
public class FixedField extends FormatField {
    private final DataString data;
    private final Character pad;
    private final boolean padLeft;

    private FixedField(DataString data, Character pad, boolean padLeft, String id) {
        super(id);
        this.data = data;
        this.pad = pad;
        this.padLeft = padLeft;
    }

    public static FixedField field(DataString data) {
        return new FixedField(data, null, false, "");
    }

    public static FixedField field(DataString data, String id) {
        return new FixedField(data, null, false, id);
    }

    public static FixedField field(DataString data, char pad) {
        return new FixedField(data, pad, false, "");
    }

    public static FixedField field(DataString data, char pad, String id) {
        return new FixedField(data, pad, false, id);
    }

    public static FixedField field(char pad, DataString data) {
        return new FixedField(data, pad, true, "");
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    public int read(String input, int pos) {
        int n = data.getLength();
        if (pad != null && pos + n > input.length()) {
            data.feed(pad(input.substring(Math.min(pos, input.length())), n, pad, padLeft));
        } else {
            data.feed(take(input, pos, n));
        }
        return pos + n;
    }

    @Override
    public void write(StringBuilder out) {
        out.append(pad == null ? data.getString() : pad(data.getString(), data.getLength(), pad, padLeft));
    }

    @Override
    public FormatField copy() {
        return new FixedField(data.copy(), pad, padLeft, id());
    }
}
