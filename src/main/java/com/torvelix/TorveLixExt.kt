/*
 * Gives Preference and NullablePreference operator shorthands: calling a preference with no
 * argument reads it through get(), and calling it with a value writes through put(). The += and -=
 * operators add or remove a callback on the object from observable(). The named observer helpers
 * forward to that same observable, so both styles act on one set of callbacks.
 */
package com.torvelix

import com.torvelix.context.preference.NullablePreference
import com.torvelix.context.preference.Preference

operator fun <T> Preference<T>.invoke(): T = get()

operator fun <T> NullablePreference<T>.invoke(): T? = get()

/**
 * Returns the argument itself rather than a new get(), so pref(x) can be used as an expression
 * holding the value just written.
 */
operator fun <T> NullablePreference<T>.invoke(other: T?): T? {
    put(other)
    return other
}

operator fun <T> Preference<T>.invoke(other: T): T {
    put(other)
    return other
}

operator fun <T> Preference<T>.plusAssign(callback: (T) -> Unit) = observable().addObserver(callback)
operator fun <T> Preference<T>.minusAssign(callback: (T) -> Unit) = observable().deleteObserver(callback)

operator fun <T> NullablePreference<T>.plusAssign(callback: (T) -> Unit) = observable().addObserver(callback)
operator fun <T> NullablePreference<T>.minusAssign(callback: (T) -> Unit) = observable().deleteObserver(callback)

fun <T> Preference<T>.deleteObservers() = observable().deleteObservers()
fun <T> NullablePreference<T>.deleteObservers() = observable().deleteObservers()

fun <T> Preference<T>.addObserver(callback: (T) -> Unit) = observable().addObserver(callback)
fun <T> Preference<T>.deleteObserver(callback: (T) -> Unit) = observable().deleteObserver(callback)

fun <T> NullablePreference<T>.addObserver(callback: (T) -> Unit) = observable().addObserver(callback)
fun <T> NullablePreference<T>.deleteObserver(callback: (T) -> Unit) = observable().deleteObserver(callback)
