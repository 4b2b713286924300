/*
 * Maps a message text to a button kind by matching each constant's keyword, and strips that
 * keyword out of the text. Each constant carries the keyword, a localized label loaded from
 * resources when the enum class initializes (so the application instance must exist by then), and
 * a pattern compiled from the keyword.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ButtonType {
    UNDO("UNDO", R.string.BTN_UNDO), START("START", R.string.BTN_START),
    NEWGAME("NEW GAME", R.string.BTN_NEWGAME),  CONTINUE("CONTINUE", R.string.BTN_CONTINUE),
    SHOW("SELECT", R.string.BTN_SELECT), CONFIRM("CONFIRM", R.string.BTN_CONFIRM),
    SCORE("SCORE", R.string.BTN_SCORE), PASS("PASS", R.string.BTN_PASS), KNOCK("KNOCK", R.string.BTN_KNOCK),
    CANCEL("CANCEL", R.string.BTN_CANCEL), INVITE("INVITE", R.string.BTN_INVITE);

    public final String name;
    public final String text;
    public final Pattern p;

    ButtonType(String name, int resText) {
        this.name = name;
        // The keyword is inserted into the regex as is. The leading (.+) needs at least one
        // character before it, so "Press START now" matches (groups "Press " and " now") while
        // "START" alone does not.
        p = Pattern.compile("(.+)" + name + "(.*)");
        text = BaseApplication.getInstance().getString(resText);
    }

    /**
     * Constants are tried in declaration order and the first match wins; null is returned when
     * none matches.
     */
    public static ButtonType buttonTypeForMessage(CharSequence text) {
        for (int i = 0; i < ButtonType.values().length; i++) {
            if (ButtonType.values()[i].p.matcher(text).find()) {
                return ButtonType.values()[i];
            }
        }

        return null;
    }

    public CharSequence messageWithoutButton(CharSequence text) {
        Matcher matcher = p.matcher(text);

        if (matcher.find()) {
            // Returns the text around the keyword with the keyword removed; for example, "Press
            // START now" becomes "Press  now".
            return (matcher.group(1) + matcher.group(2));
        }

        return text;
    }
}
