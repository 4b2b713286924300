/*
 * Stores login flags and names in the shared preference file through one lazily created instance.
 */
package com.syvavex.base.data.preferences

class LoginPreference : BasePreference() {
    companion object {
        private const val LOGIN_WITH_SOCIAL = "loginWithSocial"
        private const val LOGIN_TOUCH_ID = "LOGIN_TOUCH_ID"
        private const val FIRST_LAUNCH = "FIRST_LAUNCH"
        private const val ENCODE_TOUCH_ID = "ENCODE_TOUCH_ID"

        /**
         * Renaming the property getter to instanceValue keeps it from clashing on the JVM with the
         * explicit getInstance below.
         */
        @get:JvmName("instanceValue")
        val instance by lazy { LoginPreference() }
        fun getInstance() = instance
    }

    fun getIsLoginWithSocial() = getBoolean(LOGIN_WITH_SOCIAL)
    fun setIsLoginWithSocial(value: Boolean) = saveBoolean(LOGIN_WITH_SOCIAL, value)

    var loginName: String
        get() = getString(LOGIN_TOUCH_ID)
        set(value) = saveString(LOGIN_TOUCH_ID, value)

    var firstLaunch: Boolean
        get() = getBoolean(FIRST_LAUNCH, true)
        set(value) = saveBoolean(FIRST_LAUNCH, value)

    /**
     * A null is saved as an empty string, so the getter never returns null.
     */
    var encodeTouchID: String?
        get() = getString(ENCODE_TOUCH_ID)
        set(value) = saveString(ENCODE_TOUCH_ID, value ?: "")
}
