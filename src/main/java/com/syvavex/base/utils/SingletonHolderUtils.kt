/*
 * Builds one instance from the creator on the first call, using double-checked locking, then drops
 * the creator; arguments passed on later calls are ignored.
 */
package com.syvavex.base.utils

open class SingletonHolderUtils<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {

        instance?.let { return it }

        return synchronized(this) {
            val i = instance
            if (i != null) {
                i
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
