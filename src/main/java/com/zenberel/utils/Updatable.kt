/*
 * Gives serializable data objects a throttled update cycle. needsUpdate decides when to refresh,
 * and update marks the object busy on the main thread and notifies listeners. A shared thread pool
 * then runs the subclass's performUpdate, whose result code is posted back to the main thread to
 * record success or failure and notify listeners again. Only lastUpdateDate survives
 * serialization, and the transient fields are rebuilt after reading.
 */
package com.zenberel.utils

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.Executors

abstract class Updatable : Serializable {
    var lastUpdateDate: Long = 0
        protected set

    @Transient
    protected var lastUpdateAttemptDate: Long = 0

    @Transient
    var lastError = 0
        protected set

    @Transient var isUpdateInProgress = false
        protected set

    @Transient var updateObserver: WeakObserver<OnUpdateListener>? = null // Observer which is used to notify about update status.
        protected set

    init {
        initializeTransientFields()
    }

    // Time in milliseconds between updates.
    protected abstract val timeBetweenUpdates: Long

    /**
     * Both gaps must hold. With a 60000 ms period, an update attempted 10 s ago is refused because
     * of the 15000 ms attempt floor, even if the last success was long ago.
     */
    fun needsUpdate(): Boolean {
        if (isUpdateInProgress) return false

        val time = Date().time

        return (time - lastUpdateAttemptDate >= minTimeBetweenUpdates && time - lastUpdateDate > timeBetweenUpdates)
    }

    // Returns true if there was at least one succesfull update.
    fun hasCache(): Boolean {
        // Zero is the initial value and is replaced only on a successful update.
        return lastUpdateDate != 0L
    }

    // Starts update process.
    // Runs on the main thread; calls from other threads are posted to it.
    fun update() {
        // All state changes and listener callbacks happen on the main thread, so the in-progress
        // flag needs no locking.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { update() }
            return
        }

        if (isUpdateInProgress) return

        isUpdateInProgress = true
        lastUpdateAttemptDate = Date().time

        if (updateObserver != null) {
            for (onUpdateListener in updateObserver!!.listeners) {
                onUpdateListener.onUpdateStrated(this)
            }
        }

        // performUpdate runs on a pool thread, and its callback may be invoked from any thread, so
        // the result is handled through the main-thread handler.
        executor.execute {
            try {
                performUpdate { error ->
                    handler.post {
                        isUpdateInProgress = false

                        lastError = error

                        // ERROR_NOT_SET is the success code, so only then is the success time
                        // recorded.
                        if (lastError == ERROR_NOT_SET) {
                            lastUpdateDate = Date().time

                            Log.v("Update complete " + this@Updatable.javaClass.simpleName)

                            if (updateObserver != null) {
                                for (onUpdateListener in updateObserver!!.listeners) {
                                    onUpdateListener.onUpdateComplete(this@Updatable)
                                }
                            }
                        } else {
                            Log.w("Cannot update " + this@Updatable.javaClass.simpleName + " " + lastError)

                            if (updateObserver != null) {
                                for (onUpdateListener in updateObserver!!.listeners) {
                                    onUpdateListener.onUpdateFailed(this@Updatable, error)
                                }
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                // An exception thrown synchronously by performUpdate is rethrown on the main
                // thread.
                handler.post { throw RuntimeException(exception) }
            }
        }
    }

    protected abstract fun performUpdate(observer: (error: Int) -> Unit)

    @Throws(ClassNotFoundException::class, IOException::class)
    private fun readObject(stream: ObjectInputStream) {

        stream.defaultReadObject()

        // defaultReadObject leaves transient fields at their defaults, so the observer would
        // otherwise be null after deserialization.
        initializeTransientFields()
    }

    // Initializes all transient fields; invoked from the constructor and from readObject.
    protected fun initializeTransientFields() {
        updateObserver = WeakObserver()
    }

    fun addOnUpdateListener(listener: OnUpdateListener) {
        if (updateObserver != null) updateObserver!!.addListener(listener)
    }

    fun removeOnUpdateListener(listener: OnUpdateListener) {
        if (updateObserver != null) updateObserver!!.removeListener(listener)
    }

    interface OnUpdateListener {
        fun onUpdateStrated(updatable: Updatable)
        fun onUpdateComplete(updatable: Updatable)
        fun onUpdateFailed(updatable: Updatable, code: Int)
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Int.MIN_VALUE is used as the success code, so subclasses report failures with any other
         * value.
         */
        const val ERROR_NOT_SET = Int.MIN_VALUE

        /**
         * One pool of three threads is shared by every Updatable, which caps concurrent updates
         * across the whole process.
         */
        protected var executor: Executor = Executors.newFixedThreadPool(3)
        protected var handler = Handler(Looper.getMainLooper())

        const val minTimeBetweenUpdates: Long = 15000 // Minimum time in milliseconds between two consecutive update attempts.
    }
}
