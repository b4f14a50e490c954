/*
 * Names a series of values, tags it with a type string and holds its timestamped TraceEvents. The
 * chained with-setters fill the name and the type; the event list is set directly.
 */
package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;
import java.util.List;

/**
 * A named series of values of one type.
 */
public class Trace implements Serializable {
    /**
     * Inside this enum, java.lang.String is written out in full to keep it apart from the constant
     * named String.
     */
    public enum Type {
        String("string"),
        Number("number"),
        Bool("bool");

        private final java.lang.String mStringValue;

        Type(java.lang.String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public java.lang.String toString() {
            return mStringValue;
        }
    }

    public String name;
    /**
     * A plain String: it is not tied to Type, whose toString gives values such as "number".
     */
    public String type;
    public List<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }
}
