/*
 * Tints a Button's background to show disabled, pressed, focused or normal state by laying a
 * translucent black color filter on the background drawable. Setting a background by drawable or
 * resource stores it and calls mutate on it. Each later drawable-state change picks the current
 * state and repaints only when it differs from the last state applied.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlus extends Button {

    protected enum State {
        UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED;
    }

    /**
     * Set only by mutateBackground; while false, state changes leave the background untouched.
     */
    protected boolean mutated;
    protected Drawable originalBackground;
    /**
     * Starts as NORMAL, so a plain first state change applies no filter.
     */
    protected State previousState = State.NORMAL;


    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPlus(Context context) {
        super(context);
    }

    /**
     * Checks run in priority order: disabled wins over pressed, and pressed wins over focused.
     * Each filter is reapplied only on a real change, to avoid redundant invalidations.
     */
    @Override
    protected void drawableStateChanged() {
        if (mutated) {
            if (!isEnabled()) {
                if (previousState != State.DISABLED) {
                    changeToDisabledState();
                }
            } else {
                if (isPressed()) {
                    if (previousState != State.PRESSED) {
                        changeToPressedState();
                    }
                } else {
                    if (isFocused()) {
                        if (previousState != State.FOCUSED) {
                            changeToFocusedState();
                        }
                    } else {
                        if (previousState != State.NORMAL) {
                            changeToNormalState();
                        }
                    }
                }
            }
        }
        super.drawableStateChanged();
    }

    /**
     * Any exception, such as a null background from setBackgroundDrawable(null), clears mutated so
     * that tinting stops.
     */
    protected void mutateBackground() {
        try {
            originalBackground.mutate();
            mutated = true;
        } catch (Exception e) {
            mutated = false;
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        originalBackground = d;
        mutateBackground();
    }

    /**
     * The drawable is read back after the superclass loads the resource id.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        originalBackground = getBackground();
        mutateBackground();
    }

    protected void changeToNormalState() {
        originalBackground.setColorFilter(null);
        previousState = State.NORMAL;
        invalidate();
    }

    protected void changeToFocusedState() {
        // The alpha byte sets the darkness: 0x4A is 74 of 255 here, against 0x7B for pressed and
        // 0x8B for disabled. SRC_ATOP confines the tint to the drawable's opaque pixels.
        originalBackground.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.FOCUSED;
        invalidate();
    }

    protected void changeToPressedState() {
        originalBackground.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.PRESSED;
        invalidate();
    }

    protected void changeToDisabledState() {
        originalBackground.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.DISABLED;
        invalidate();
    }
}
