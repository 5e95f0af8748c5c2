package com.torvelix.preferences

import java.util.prefs.Preferences

/**
 * The key-value store the preferences read and write, kept in a java.util.prefs node. Each get
 * returns its default while the key is unset.
 */
class TorveLix(private val node: Preferences) {

    fun getString(key: String, defValue: String?): String? = node.get(key, defValue)

    /** java.util.prefs stores no null, so a null value removes the key. */
    fun putString(key: String, value: String?) = if (value == null) node.remove(key) else node.put(key, value)

    fun getInt(key: String, defValue: Int): Int = node.getInt(key, defValue)

    fun putInt(key: String, value: Int) = node.putInt(key, value)

    fun getLong(key: String, defValue: Long): Long = node.getLong(key, defValue)

    fun putLong(key: String, value: Long) = node.putLong(key, value)

    fun getBoolean(key: String, defValue: Boolean): Boolean = node.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = node.putBoolean(key, value)
}
