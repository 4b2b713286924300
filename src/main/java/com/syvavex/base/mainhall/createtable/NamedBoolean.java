/*
 * A mutable boolean option with a fixed label; toString returns the label, so list widgets can
 * show the object directly.
 */
package com.syvavex.base.mainhall.createtable;

/**
 * A boolean option value with its label; BooleanValueSelectorView updates it in place.
 */
public class NamedBoolean {
    private boolean val;
    private final String name;

    public NamedBoolean(boolean val, String name) {
        this.val = val;
        this.name = name;
    }

    public boolean getVal() {
        return val;
    }

    public void setVal(boolean val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return name;
    }
}
