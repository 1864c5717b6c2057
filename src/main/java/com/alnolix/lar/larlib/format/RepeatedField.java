/*
 * Reads a decimal count, then that many fresh copies of the entry template one after another,
 * keeping them in order; writing puts the kept entries' number, zero-padded to the count's width,
 * before them.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

import java.util.ArrayList;
import java.util.List;

/** A count, then that many entries, each a copy of the entry field. */
public class RepeatedField extends FormatField {
    private final DataString count;
    private final FormatField entry;
    private final List<FormatField> fields = new ArrayList<>();

    public RepeatedField(DataString count, FormatField entry) {
        super("");
        this.count = count;
        this.entry = entry;
    }

    /** The entries read. */
    public List<FormatField> getFields() {
        return fields;
    }

    @Override
    public DataString getData() {
        return count;
    }

    @Override
    public int read(String input, int pos) {
        int n = readNumber(count, input, pos);
        pos += count.getLength();
        // Entries from an earlier read are dropped, so reading twice does not append; a count of 0
        // leaves the list empty.
        fields.clear();
        for (int i = 0; i < n; i++) {
            FormatField field = entry.copy();
            pos = field.read(input, pos);
            fields.add(field);
        }
        return pos;
    }

    @Override
    public void write(StringBuilder out) {
        // The written count comes from the list size, not the count data.
        out.append(pad(String.valueOf(fields.size()), count.getLength(), '0', true));
        for (FormatField field : fields) {
            field.write(out);
        }
    }

    @Override
    public FormatField copy() {
        return new RepeatedField(count.copy(), entry.copy());
    }
}
