/*
 * Fixed English chat lines, each showing exactly its constructor text.
 */
package com.syvavex.base.chat

/**
 * Ready-made chat lines offered by the picker.
 */
enum class QuickPhrase(override val displayedString: String) : ChatObject {
    HELLO("Hello!"),
    GOOD_LUCK("Good luck!"),
    NICE_MOVE("Nice move!"),
    THANKS("Thank you!"),
    GOOD_GAME("Good game!"),
    ONE_MORE("One more game?"),
    BYE("Bye!")
}
