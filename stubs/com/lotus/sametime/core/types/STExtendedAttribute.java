package com.lotus.sametime.core.types;

/** Stand-in for the community toolkit's attribute: a numeric key and a value kept as text. */
public class STExtendedAttribute {
    private final int _key;
    private final String _value;

    public STExtendedAttribute(int key, String value) {
        _key = key;
        _value = value;
    }

    public int getKey() {
        return _key;
    }

    public String getString() {
        return _value;
    }

    public int getInt() {
        return Integer.parseInt(_value.trim());
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(_value.trim());
    }
}
