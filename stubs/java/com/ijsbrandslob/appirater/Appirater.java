// Stand-in for Appirater (com.ijsbrandslob.appirater, not served): a rating prompt needs the app store, which this machine has not, so it does nothing.
package com.ijsbrandslob.appirater;

import android.content.Context;

public class Appirater {
    public Appirater(Context context) {
    }

    public void appEnteredForeground(boolean canPromptForRating) {
    }
}
