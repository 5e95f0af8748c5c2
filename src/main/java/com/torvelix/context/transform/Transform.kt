package com.torvelix.context.transform

/** Turns a value into the string that is stored, and a stored string back into a value. */
interface Transform<T> {
    fun transform(value: T): String?
    fun transform(value: String?): T?
}
