package com.calletro.reactnative.utils.obj2rn;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Sends JsonWriter's primitive value(boolean), with which Gson writes the booleans of a JSON tree,
 * to the boxed value(Boolean) that ReactNativeWriter overrides: Kotlin cannot override both forms.
 */
public abstract class BooleanJsonWriter extends JsonWriter {
    public BooleanJsonWriter(Writer out) {
        super(out);
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        // Boxing selects the value(Boolean) overload, so the subclass's override sees every
        // boolean Gson writes.
        return value(Boolean.valueOf(value));
    }
}
