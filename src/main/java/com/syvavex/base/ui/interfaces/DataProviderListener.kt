/*
 * Keeps a process-wide list of listeners and forwards the leave-table notification to each
 * registered one, in registration order.
 */
package com.syvavex.base.ui.interfaces

class DataProviderListener {

    private val dataProviderListener = ArrayList<DataProviderListenerIface>()

    /**
     * Duplicates are not filtered, so a listener registered twice is notified twice, and a single
     * unregister removes only one occurrence.
     */
    fun registerDataProviderListener(listener : DataProviderListenerIface){
        dataProviderListener.add(listener)
    }
    fun unregisterDataProviderListener(listener : DataProviderListenerIface){
        dataProviderListener.remove(listener)
    }

    fun startMainHallActivityWhenLeaveTable() {
        for (i in dataProviderListener.indices) {
            dataProviderListener[i].startMainHallActivityWhenLeaveTable()
        }
    }

    companion object {
        val instance by lazy { DataProviderListener() }   //this is singleton
    }
}
