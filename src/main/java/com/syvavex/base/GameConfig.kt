/*
 * Holds one server-controlled flag, whether logs should be sent, and saves it to a local file.
 * currentConfig restores the saved config on first access; if there is none, it creates a new one
 * and calls update. performUpdate fetches the config through the interactor and treats a missing
 * or non-zero response code as a failure. On success it stores the flag and saves the file. The
 * callback receives 0 on failure and Int.MIN_VALUE on success.
 */
package com.syvavex.base

import com.syvavex.base.data.model.GameConfigResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.GameConfigInteractor
import com.zenberel.utils.Log
import com.zenberel.utils.ParseUtils
import com.zenberel.utils.Serializer
import com.zenberel.utils.Updatable

class GameConfig : Updatable() {
    private var shouldSendLogs = false
    fun shouldSendLogs(): Boolean {
        return shouldSendLogs
    }

    private fun save() {
        Serializer.serializeToFile(
            BaseApplication.instance,
            this,
            "game_config"
        )
    }

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, which is eight hours.
     */
    override val timeBetweenUpdates = 8 * 60 * 60 * 1000L

    override fun performUpdate(callback: (Int) -> Unit) {
        GameConfigInteractor(NetworkClient.instance.api)
            .updateGameConfig { response: GameConfigResponse?, e: Throwable? ->
                if (e == null) {
                    if (response != null) {
                        // For example, code 5 or a null code leads to a log entry and callback 0.
                        // The flag stays unchanged and nothing is saved.
                        if (response.code == null || response.code!! != 0) {
                            // Report the failure through the callback, the same as a network error.
                            Log.e("Cannot update game config", "Server responded with code " + response.code)
                            callback.invoke(0)
                            return@updateGameConfig
                        }
                        // Saving after the assignment makes the file match the new value.
                        shouldSendLogs = ParseUtils.objToBoolean(response.shouldSendLogs)
                        save()
                        callback.invoke(Int.MIN_VALUE)
                    }
                } else {
                    Log.e("Cannot update game config", e.message)
                    callback.invoke(0)
                }
            }
    }

    override fun toString(): String {
        return "GameConfig [shouldSendLogs=$shouldSendLogs]"
    }

    companion object {
        private const val serialVersionUID = 8976904034722024589L

        @get:JvmName("currentConfigValue")
        val currentConfig: GameConfig by lazy {
            // Uses the same file name as save. The nullable cast lets a missing file lead to a
            // fresh config.
            var config = Serializer.restoreFromFile(
                BaseApplication.instance,
                "game_config"
            ) as GameConfig?
            if (config == null) {
                config = GameConfig()
                // Only a newly created config is updated here; a restored one is returned as
                // loaded.
                config.update()
            }
            Log.i("Current game config: $config")
            config
        }
        /**
         * Getter for callers that need a method instead of the property.
         */
        fun getCurrentConfig() = currentConfig
    }

}
