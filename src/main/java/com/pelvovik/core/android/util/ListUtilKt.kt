/*
 * List helpers that return new lists and leave the receiver unchanged; elements are matched with
 * equals.
 */
package com.pelvovik.core.android.util

fun <T> Iterable<T>.overlaps(other: Iterable<T>): Boolean {
    return this.intersect(other).isNotEmpty()
}

fun <T> List<T>.addOrReplace(newT: T, oldT: T? = null): List<T> {

    var alreadyFound = false
    // Only the first element equal to oldT is replaced, so [a, b, a] with newT c and oldT a gives
    // [c, b, a]. If nothing matches, newT is appended.
    val newList = this.map { oldFromList ->
        when {
            (!alreadyFound && oldFromList == oldT) -> {
                alreadyFound = true
                newT
            }
            else -> {
                oldFromList
            }
        }
    }

    return when (alreadyFound) {
        true -> newList
        false -> this.toMutableList().plus(newT)
    }
}

fun <T> List<T>.swap(old: T, nuu: T): List<T> {
    return this.map {
        when (it) {
            // Unlike addOrReplace, every element equal to old is replaced.
            old -> nuu
            else -> it
        }
    }
}

fun <T, U> List<T>.firstNotNull(transform: (T) -> U?): U? {
    // transform runs on every element before the first non-null result is taken.
    return this.mapNotNull(transform).firstOrNull()
}
