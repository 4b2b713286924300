/*
 * Holds user account and guest-session values in the shared preference file through one lazily
 * created instance.
 */
package com.syvavex.base.data.preferences

class UserPreference : BasePreference() {
    companion object {
        private const val LOGIN_USERNAME = "LOGIN_USERNAME"
        private const val SUCCESSFUL_AUTH = "SUCCESSFUL_AUTH"
        private const val KEY_SHOW_WELCOM_GUEST = "KEY_SHOW_WELCOM_GUEST"
        private const val KEY_GUEST_GAME_COUNT = "KEY_GUEST_GAME_COUNT"
        private const val RECOMMENDER_NAME = "RECOMMENDER_NAME"

        @get:JvmName("instanceValue")
        val instance by lazy { UserPreference() }
        fun getInstance() = instance
    }

    /**
     * Starts true until saved; the JVM names keep the is prefix for Java callers as
     * getIsNeedShowWelcomeGuestDialog and setIsNeedShowWelcomeGuestDialog.
     */
    @get:JvmName("getIsNeedShowWelcomeGuestDialog")
    @set:JvmName("setIsNeedShowWelcomeGuestDialog")
    var isNeedShowWelcomeGuestDialog: Boolean
        get() = getBoolean(KEY_SHOW_WELCOM_GUEST, true)
        set(isNeed) {
            saveBoolean(KEY_SHOW_WELCOM_GUEST, isNeed)
        }

    /**
     * Read-only property; it reads 0 when never saved and changes only through setGuestGameCount.
     */
    val guestGameCount get() = getInt(KEY_GUEST_GAME_COUNT)

    fun setGuestGameCount(count: Int) {
        saveInt(KEY_GUEST_GAME_COUNT, count)
    }

    var userName: String
        get() = getString(LOGIN_USERNAME)
        set(value) = saveString(LOGIN_USERNAME, value)

    var successfulAuth: Boolean
        get() = getBoolean(SUCCESSFUL_AUTH, false)
        set(value) = saveBoolean(SUCCESSFUL_AUTH, value)

    /**
     * Reads an empty string until a name is saved, as does userName.
     */
    var recommenderName: String
        get() = getString(RECOMMENDER_NAME)
        set(name) = saveString(RECOMMENDER_NAME, name)

}
