/*
 * Declares synchronous and asynchronous reads, writes and observation for a value that may be
 * null.
 */
package com.torvelix.context.preference

interface NullablePreference<T> {
    fun get(): T?
    fun put(t: T?)
    fun putAsync(t: T?)
    fun getAsync(callback: (T?) -> Unit)
    fun observable(): PreferenceObservable<T>
}
