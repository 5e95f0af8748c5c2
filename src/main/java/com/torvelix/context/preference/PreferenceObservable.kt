package com.torvelix.context.preference

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calls its observers with each value put. Observers are added and notified from several threads,
 * since putAsync runs put on the pool.
 */
abstract class PreferenceObservable<T> {

    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    private var changed = false

    fun addObserver(callback: (T) -> Unit) {
        observers.add(callback)
    }

    fun deleteObserver(callback: (T) -> Unit) {
        observers.remove(callback)
    }

    fun deleteObservers() = observers.clear()

    protected fun setChanged() {
        changed = true
    }

    protected fun clearChanged() {
        changed = false
    }

    /** Calls every observer with t, as passed to put, only while the changed flag is set. */
    @Suppress("UNCHECKED_CAST")
    protected fun notifyObservers(t: T?) {
        if (changed) observers.forEach { it(t as T) }
    }
}
