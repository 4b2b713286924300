/*
 * Exposes app settings as boolean properties backed by the shared preference file, each mapped to
 * its own key, with one lazily created instance. Reading a property always goes to the store and
 * writing one saves it through apply, so there is no cached copy to keep in step.
 */
package com.syvavex.base.data.preferences

class SettingPreferences : BasePreference() {
    companion object {
        private const val KEY_DISALLOW_CHAT_MESSAGES = "disallowChatMessagesPref"
        private const val KEY_ALLOW_UNDO = "allowUndo"
        private const val KEY_IS_MUSIC_ON = "is_music_on"
        private const val KEY_USE_FINGERPRINT = "useFingerprintPref"
        private const val KEY_MY_HOME = "myHomePref"
        private const val KEY_SINGLE_CLICK_MOVE = "singleClickMovePref"
        private const val KEY_EMAIL_TICKET_GAMES = "emailTicketGames"
        private const val KEY_AUTO_ROLL = "autoRoll"
        private const val KEY_DONT_MARK_MELD = "dontMarkMeld"
        private const val KEY_DONT_SHOW_ARROW = "dontShowArrow"
        private const val KEY_SELECTS_ALL_MELDS = "selectsAllMelds"
        private const val KEY_SHOW_NOTIFICATION = "showNotification"

        /**
         * The getter is renamed so it does not clash on the JVM with the explicit getInstance
         * below.
         */
        @get:JvmName("instanceValue")
        val instance by lazy { SettingPreferences() }
        fun getInstance() = instance
    }

    var disallowChatMessagesPref: Boolean
        get() = getBoolean(KEY_DISALLOW_CHAT_MESSAGES)
        set(value) {
            saveBoolean(KEY_DISALLOW_CHAT_MESSAGES, value)
        }

    /**
     * Defaults to true when never saved, as do allowUndo, isMusicOn and singleClickMove; all other
     * flags here default to false.
     */
    var showNotification: Boolean
        get() = getBoolean(KEY_SHOW_NOTIFICATION, true)
        set(value) {
            saveBoolean(KEY_SHOW_NOTIFICATION, value)
        }

    var allowUndo: Boolean
        get() = getBoolean(KEY_ALLOW_UNDO, true)
        set(value) = saveBoolean(KEY_ALLOW_UNDO, value)

    /**
     * Java callers see getIsMusicOn and setIsMusicOn in place of the default isMusicOn and
     * setMusicOn accessor names.
     */
    @get:JvmName("getIsMusicOn")
    @set:JvmName("setIsMusicOn")
    var isMusicOn: Boolean
        get() = getBoolean(KEY_IS_MUSIC_ON, true)
        set(value) {
            saveBoolean(KEY_IS_MUSIC_ON, value)
        }

    /**
     * The setter gets a different JVM name so it does not clash with setUseFingerprint below,
     * which has the same signature.
     */
    @set:JvmName("setUseFingerprintValue")
    var useFingerprint: Boolean
        get() = getBoolean(KEY_USE_FINGERPRINT)
        set(value) {
            saveBoolean(KEY_USE_FINGERPRINT, value)
        }
    /**
     * Gives Java callers a setUseFingerprint method; it assigns through the property and so writes
     * the same key.
     */
    fun setUseFingerprint(value: Boolean) { useFingerprint = value }

    @get:JvmName("getIsMyHome")
    @set:JvmName("setIsMyHome")
    var isMyHome: Boolean
        get() = getBoolean(KEY_MY_HOME)
        set(value) {
            saveBoolean(KEY_MY_HOME, value)
        }

    var singleClickMove: Boolean
        get() = getBoolean(KEY_SINGLE_CLICK_MOVE, true)
        set(value) {
            saveBoolean(KEY_SINGLE_CLICK_MOVE, value)
        }

    var emailTicketGames: Boolean
        get() = getBoolean(KEY_EMAIL_TICKET_GAMES)
        set(value) = saveBoolean(KEY_EMAIL_TICKET_GAMES, value)

    var autoRoll: Boolean
        get() = getBoolean(KEY_AUTO_ROLL)
        set(value) = saveBoolean(KEY_AUTO_ROLL, value)

    var dontMarkMeld: Boolean
        get() = getBoolean(KEY_DONT_MARK_MELD) // Mark Meld reversed
        set(value) = saveBoolean(KEY_DONT_MARK_MELD, value)

    var dontShowArrow: Boolean
        get() = getBoolean(KEY_DONT_SHOW_ARROW)
        set(value) = saveBoolean(KEY_DONT_SHOW_ARROW, value)

    var selectsAllMelds: Boolean
        get() = getBoolean(KEY_SELECTS_ALL_MELDS)
        set(value) = saveBoolean(KEY_SELECTS_ALL_MELDS, value)
}
