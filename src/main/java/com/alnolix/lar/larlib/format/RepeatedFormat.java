package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

import java.util.List;

/** A format of a count and that many entries; its fields are the entries read. */
public class RepeatedFormat extends Format {
    private final RepeatedField repeated;

    public RepeatedFormat(DataString count, FormatField entry) {
        this(new RepeatedField(count, entry));
    }

    private RepeatedFormat(RepeatedField repeated) {
        super(repeated);
        this.repeated = repeated;
    }

    @Override
    public List<FormatField> getFields() {
        return repeated.getFields();
    }
}
