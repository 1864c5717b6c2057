package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

import java.util.Arrays;
import java.util.List;

/** A selector field, then the rest in the format that the builder gives for the selector's text. */
public class BuilderField extends FormatField {
    private final FormatBuilder builder;
    private final FormatField selector;
    private Format format;

    public BuilderField(FormatBuilder builder, FormatField selector) {
        super("");
        this.builder = builder;
        this.selector = selector;
    }

    /** [selector, format]; the format is null until a read. */
    public List<FormatField> getBuilderFields() {
        return Arrays.asList(selector, format);
    }

    @Override
    public DataString getData() {
        return selector.getData();
    }

    @Override
    public int read(String input, int pos) {
        pos = selector.read(input, pos);
        format = builder.getFormat(selector.getData().getString());
        return format.read(input, pos);
    }

    @Override
    public void write(StringBuilder out) {
        selector.write(out);
        if (format != null) {
            format.write(out);
        }
    }

    @Override
    public FormatField copy() {
        return new BuilderField(builder, selector.copy());
    }
}
