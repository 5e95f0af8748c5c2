/*
 * The same contract, except that get and getAsync deliver T rather than T?.
 */
package com.torvelix.context.preference

interface Preference<T> {
    fun get(): T
    fun put(t: T?)
    fun putAsync(t: T?)
    fun getAsync(callback: (T) -> Unit)
    fun observable(): PreferenceObservable<T>
}
