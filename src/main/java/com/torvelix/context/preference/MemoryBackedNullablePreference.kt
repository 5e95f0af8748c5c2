/*
 * Works like a nullable string preference over a TorveLix key with an optional Transform, but
 * keeps the last value read or written in memory. put updates the cache, then the store, then
 * notifies observers, and get reloads from the store only when the cache is null. invalidate drops
 * the cache so that the next get reads the store again.
 */
package com.torvelix.context.preference

import com.torvelix.context.transform.Transform
import com.torvelix.preferences.TorveLix
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class MemoryBackedNullablePreference<T> @JvmOverloads constructor(
    private val prefs: TorveLix,
    private val key: String,
    private val defValue: T?,
    private val transform: Transform<T>? = null,
    private val pool: ExecutorService = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())) // one thread runs queued writes in order, and ends when idle
    : PreferenceObservable<T>(), NullablePreference<T> {

    private val queue = QueueOfFutures()
    /**
     * Null means not loaded, so a stored or default null is read again from the store on every
     * get.
     */
    private var value: T? = null

    override fun get(): T? {
        queue.sync()
        if (value == null)
            value = if (transform == null)
                prefs.getString(key, this.defValue as String?) as T?
            else transform.transform(prefs.getString(key, this.defValue?.let { transform.transform(this.defValue) }))
        return value
    }

    override fun put(t: T?) {
        value = t
        if (transform == null)
            prefs.putString(key, t as String?)
        else prefs.putString(key, t?.let { transform.transform(t) })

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

    /**
     * Needed when the key changes outside this object; until then the cache keeps returning the
     * old value.
     */
    fun invalidate() {
        value = null
    }
}
