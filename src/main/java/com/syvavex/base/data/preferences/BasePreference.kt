/*
 * Base for typed preference wrappers: every subclass reads and writes the same private file,
 * AppPreference, taken from the application instance when the object is created, so keys from
 * different subclasses share one namespace.
 */
package com.syvavex.base.data.preferences

import android.content.Context
import com.syvavex.base.BaseApplication

open class BasePreference {
    private val context = BaseApplication.getInstance()
    private val preference = context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE)

    fun saveBoolean(key: String, value: Boolean) {
        preference.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false) = preference.getBoolean(key, defaultValue)

    fun saveString(key: String, value: String) {
        preference.edit().putString(key, value).apply()
    }

    /**
     * A missing key, or a stored null, reads as an empty string.
     */
    fun getString(key: String) = preference.getString(key, "") ?: ""

    fun saveInt(key: String, value: Int) {
        preference.edit().putInt(key, value).apply()
    }

    fun getInt(key: String) = preference.getInt(key, 0)

    fun removeString(key: String) {
        preference.edit().remove(key)?.apply()
    }

}
