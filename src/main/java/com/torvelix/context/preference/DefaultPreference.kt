/*
 * Keeps a non-null value under one key of a TorveLix store, choosing the store method from the
 * runtime type of the default. Int, Long, Boolean and String use the matching typed calls, and
 * other types go through a Transform as strings. Writes notify observers, and putAsync queues them
 * on a one-thread pool tracked by QueueOfFutures, which get syncs on before reading.
 */
package com.torvelix.context.preference

import com.torvelix.context.transform.Transform
import com.torvelix.preferences.TorveLix
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class DefaultPreference<T : Any> @JvmOverloads constructor(
    private val prefs: TorveLix,
    private val key: String,
    private val defValue: T,
    private val transform: Transform<T>? = null,
    private val pool: ExecutorService = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())) // one thread runs queued writes in order, and ends when idle
    : PreferenceObservable<T>(), Preference<T> {

    private val queue = QueueOfFutures() // used to keep track of asynchronous operations

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        queue.sync()
        // The branch follows the type of defValue, not what is stored: with defValue 5, this reads
        // prefs.getInt(key, 5).
        return when (defValue) {
            is Int -> prefs.getInt(key, defValue) as T
            is Long -> prefs.getLong(key, defValue) as T
            is Boolean -> prefs.getBoolean(key, defValue) as T
            is String -> prefs.getString(key, defValue) as T
            else -> transform?.let { transform.transform(prefs.getString(key, transform.transform(defValue) ?: "")) } as T
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun put(t: T?) {
        // For the four typed branches, t must be non-null and match defValue's runtime type: with
        // defValue true, put(1) fails the Boolean cast.
        when (defValue) {
            is Int -> prefs.putInt(key, t as Int)
            is Long -> prefs.putLong(key, t as Long)
            is Boolean -> prefs.putBoolean(key, t as Boolean)
            is String -> prefs.putString(key, t as String)
            else -> prefs.putString(key, transform?.transform(t as T) ?: "")
        }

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

    /**
     * Each call starts a new thread, and callback runs on that thread, not on the caller's.
     */
    override fun getAsync(callback: (T) -> Unit) {
        thread { callback(get()) }
    }

    override fun observable(): PreferenceObservable<T> = this
}
