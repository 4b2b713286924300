/*
 * Names a per-move time limit, keeping its seconds as the NamedInteger value.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;

public final class TimePerMove extends NamedInteger {
    public TimePerMove(Context context, int seconds, String name) {
        super(seconds, name);
    }

}
