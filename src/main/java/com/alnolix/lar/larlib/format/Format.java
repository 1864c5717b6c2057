package com.alnolix.lar.larlib.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sequence of fields, read and written in order. */
public class Format extends FormatField {
    private final List<FormatField> fields;

    public Format(List<? extends FormatField> fields) {
        super("");
        this.fields = new ArrayList<>(fields);
    }

    public Format(FormatField field) {
        this(Collections.singletonList(field));
    }

    /**
     * Fills the fields from the input; characters after the last field are ignored.
     * @throws IllegalArgumentException when the input is too short or a value is invalid
     */
    public void feed(String input) {
        read(input, 0);
    }

    @Override
    public int read(String input, int pos) {
        for (FormatField field : fields) {
            pos = field.read(input, pos);
        }
        return pos;
    }

    @Override
    public void write(StringBuilder out) {
        for (FormatField field : fields) {
            field.write(out);
        }
    }

    public List<FormatField> getFields() {
        return fields;
    }

    /** The first field with this id, or null. */
    public FormatField getFieldById(String id) {
        for (FormatField field : fields) {
            if (field.id().equals(id)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public FormatField copy() {
        List<FormatField> copies = new ArrayList<>();
        for (FormatField field : fields) {
            copies.add(field.copy());
        }
        return new Format(copies);
    }
}
