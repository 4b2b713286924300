/*
 * An immutable int option; toString gives its label, which is what adapters and spinners display.
 */
package com.syvavex.base.mainhall.createtable;

/**
 * An int option value with the name shown for it in the selectors.
 */
public class NamedInteger {
    private final int val;
    private final String name;

    public NamedInteger(int val, String name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    @Override
    public String toString() {
        return name;
    }
}
