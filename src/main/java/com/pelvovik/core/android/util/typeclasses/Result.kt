/*
 * Models a call's outcome as a value, plus two factory functions that build it.
 */
package com.pelvovik.core.android.util.typeclasses

/**
 * The outcome of a call: a value or the throwable that stopped it. onSuccess and onError run their
 * handler only for their own case and return the Result, so they can be chained.
 */
sealed class Result<T> {
    class Success<T>(val value: T) : Result<T>()
    class Error<T>(val throwable: Throwable) : Result<T>()

    /**
     * Example: asResult(3).onSuccess { show(it) }.onError { log(it) } runs only the first handler
     * and returns the same Result both times.
     */
    fun onSuccess(handler: (T) -> Unit): Result<T> {
        if (this is Success) handler(value)
        return this
    }

    fun onError(handler: (Throwable) -> Unit): Result<T> {
        if (this is Error) handler(throwable)
        return this
    }
}

/**
 * Declared to return Result<T> rather than Success<T>, so a variable inferred from it keeps the
 * base type.
 */
fun <T> asResult(value: T): Result<T> = Result.Success(value)

fun <T> asErrorResult(throwable: Throwable): Result<T> = Result.Error(throwable)
