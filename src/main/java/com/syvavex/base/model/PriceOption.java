/*
 * A fee choice that is itself a CharSequence, so it can be handed wherever text is expected and
 * shows its description.
 */
package com.syvavex.base.model;

/** A table fee choice: price in half tickets and the text shown in the fee list. */
public class PriceOption implements CharSequence {
    private final int price;
    private final String description;

    public PriceOption(int price, String description) {
        this.price = price;
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int length() {
        // length, charAt and subSequence all read description, which must be non-null; price never
        // affects the text.
        return description.length();
    }

    @Override
    public char charAt(int index) {
        return description.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return description.subSequence(start, end);
    }

    @Override
    public String toString() {
        return description;
    }
}
