package com.alnolix.lar.larlib.format;

/** Gives the format of the rest of a record from its selector text (see BuilderField). */
public interface FormatBuilder {
    Format getFormat(String selector);
}
