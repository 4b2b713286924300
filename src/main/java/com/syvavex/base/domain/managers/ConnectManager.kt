/*
 * Tracks a TCP client's connection state in a ConnectionStateModel by listening for its error and
 * connection events, and passes server messages to the caller's messageCallback. A regular
 * listener is registered at construction. attemptToReconnect swaps that listener for a one-shot
 * listener, which marks the state connected on reconnection and puts the regular listener back.
 */
package com.syvavex.base.domain.managers

import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.TCPClientHolder
import com.syvavex.base.game.model.ConnectionStateModel
import com.syvavex.base.listeners.OnServerIssuesListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * messageCallback is a var, and both listeners read it each time a message arrives, so assigning a
 * new lambda redirects later messages.
 */
class ConnectManager(var messageCallback: (title: String?, error: String?) -> Unit) {

    val stateModel = ConnectionStateModel()
    /**
     * May be null; then listener registration and reconnect do nothing and isGameActive is false.
     */
    val tcpClient: TCPClient? = TCPClientHolder().generateTCPClient()

    private val onServerErrorListener: OnServerIssuesListener =
        object : OnServerIssuesListener {
            override fun showClientMessage(title: String, error: String) {
                messageCallback.invoke(title, error)
            }

            override fun onErrorOccurred(error: NetworkError) {
                when (error) {
                    NetworkError.INCORRECT_LOGIN_PARAMETERS -> stateModel.setState(ConnectionStateModel.STATE.DISCONNECTED_STATE)
                    // A reconnect error leaves the state unchanged.
                    NetworkError.RECONNECT_ERROR -> {
                    }
                }
            }

            override fun onConnectionLost() {
                stateModel.setState(ConnectionStateModel.STATE.RECONNECT_STATE)
            }

            override fun onConnectionEstablished() {

            }
        }

    /**
     * Must stay after the listener property: initializers run in declaration order, so moving this
     * block earlier would register the listener before it is assigned.
     */
    init {
        registerOnTCPClientListener(onServerErrorListener)
    }

    enum class NetworkError {
        INCORRECT_LOGIN_PARAMETERS,
        RECONNECT_ERROR
    }

    val isGameActive: Boolean
        get() = tcpClient != null


    private fun registerOnTCPClientListener(listener: OnServerIssuesListener) {
        tcpClient?.registerOnErrorListener(listener)
    }

    private fun unregisterOnTCPClientListener(listener: OnServerIssuesListener) {
        tcpClient?.unregisterOnErrorListener(listener)
    }

    fun attemptToReconnect() {
        FirebaseCrashlytics.getInstance()
            .log("Try reconnect from ConnectManager in function attemptToReconnect")
        try {
            // While the temporary listener is in place, errors and lost-connection events are
            // ignored and do not change the state.
            unregisterOnTCPClientListener(onServerErrorListener)
            // Temporary listener: once reconnected, restore the regular error listener
            registerOnTCPClientListener(object : OnServerIssuesListener {
                override fun showClientMessage(title: String, error: String) {
                    messageCallback.invoke(title, error)
                }

                override fun onErrorOccurred(error: NetworkError) {}
                override fun onConnectionLost() {}
                override fun onConnectionEstablished() {
                    stateModel.setState(ConnectionStateModel.STATE.CONNECTED_STATE)
                    unregisterOnTCPClientListener(this)
                    registerOnTCPClientListener(onServerErrorListener)
                }
            })
            tcpClient?.connectionModule?.reconnect()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance()
                .log("Error while trying to reconnect from ConnectManager in function attemptToReconnect")
            stateModel.setState(ConnectionStateModel.STATE.DISCONNECTED_STATE)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
