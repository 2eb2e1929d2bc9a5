/*
 * Small inline helpers that turn a value or a Boolean into a nullable result, plus a lookup that
 * returns the enum constant whose name matches exactly, or null.
 */
package com.pelvovik.core.android.util

inline fun <T> T.nullIf(predicate: (T) -> Boolean): T? {
    return if (predicate(this)) null else this
}

inline infix fun <T> Boolean.then(ifVal: () -> T): T? {
    return if (this) ifVal() else null
}

inline infix fun <T> Boolean.thenNullOrElse(elseVal: () -> T): T? {
    return if (this) null else elseVal()
}

inline fun <reified T : Enum<T>> enumValueOrNull(name: String): T? {
    val constants = T::class.java.enumConstants
    return constants?.firstOrNull { it.name == name }
}
