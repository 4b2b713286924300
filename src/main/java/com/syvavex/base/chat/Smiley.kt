/*
 * Smileys that pair the text a message carries with the emoji shown for it.
 */
package com.syvavex.base.chat

/**
 * Chat smileys: sent as their text combination, shown as their symbol.
 */
enum class Smiley(val textCombination: String, val utf8Symbol: String) : ChatObject {
    SMILE(":)", "\u263A"),
    SAD(":(", "\u2639"),
    WINK(";)", "\uD83D\uDE09"),
    GRIN(":D", "\uD83D\uDE00"),
    TONGUE(":P", "\uD83D\uDE1B"),
    SURPRISE(":O", "\uD83D\uDE2E"),
    CRY(":'(", "\uD83D\uDE22"),
    KISS(":*", "\uD83D\uDE18"),
    HEART(":heart:", "\u2764");

    /**
     * The picker shows the symbol, while codedString gives the text combination that is sent.
     */
    override val displayedString: String get() = utf8Symbol
    val codedString: String get() = textCombination
}
