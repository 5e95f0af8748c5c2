/*
 * Keeps a nullable value under one key of a TorveLix store as a string, converted through an
 * optional Transform, and tells observers after each write. putAsync queues the write on a
 * one-thread pool and records its future in a QueueOfFutures, and get calls queue.sync() before
 * reading the store. getAsync runs get on a new thread.
 */
package com.torvelix.context.preference

import com.torvelix.context.transform.Transform
import com.torvelix.preferences.TorveLix
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class DefaultNullablePreference<T> @JvmOverloads constructor(
    private val prefs: TorveLix,
    private val key: String,
    private val defValue: T?,
    private val transform: Transform<T>? = null,
    private val pool: ExecutorService = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())) // one thread runs queued writes in order, and ends when idle
    : PreferenceObservable<T>(), NullablePreference<T> {

    private val queue = QueueOfFutures()

    override fun get(): T? {
        queue.sync()
        // With no transform, T is cast straight to and from String, so this path only suits String
        // values.
        return if (transform == null)
            prefs.getString(key, this.defValue as String?) as T?
        else transform.transform(prefs.getString(key, this.defValue?.let { transform.transform(this.defValue) }))
    }

    override fun put(t: T?) {
        if (transform == null)
            prefs.putString(key, t as String?)
        else prefs.putString(key, t?.let { transform.transform(t) })

        // Observers get t as it was passed in, not the string written to the store.
        setChanged()
        notifyObservers(t)
        clearChanged()
    }

    override fun putAsync(t: T?) {
        val future = pool.submit {
            queue.write { put(t) }
        }
        queue.add(future)
    }

    override fun getAsync(callback: (T?) -> Unit) {
        thread { callback(get()) }
    }

    override fun observable(): PreferenceObservable<T> = this
}
