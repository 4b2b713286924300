/*
 * Keeps a cipher IV string in the shared preference file under one key, through one lazily created
 * instance.
 */
package com.syvavex.base.data.preferences

class BiometricPreferences : BasePreference() {
    companion object {
        private const val CIPHER_IV = "CIPHER_IV"

        val instanse by lazy { BiometricPreferences() }
    }

    var cipherIV: String
        get() = getString(CIPHER_IV)
        set(value) {
            saveString(CIPHER_IV, value)
        }
}
