/*
 * Keeps one show-rate flag per name, false until set.
 */
package com.syvavex.base.data.preferences

class RatePreference : BasePreference() {
    companion object {
        private const val KEY_SHOW_RATE = "KEY_SHOW_RATE"

        val instance by lazy { RatePreference() }
    }


    /**
     * The key is the prefix joined to the name, so the name "chess" reads the key
     * KEY_SHOW_RATEchess.
     */
    fun getIsNeedShowRate(name: String): Boolean {
        return getBoolean(KEY_SHOW_RATE + name, false)
    }

    fun setIsNeedShowRate(isNeed: Boolean, name: String) {
        saveBoolean(KEY_SHOW_RATE + name, isNeed)
    }
}
