/*
 * Wraps the given callbacks in a SingleUseObserver and subscribes it to the Observable. The UI
 * variants first pass the stream through onMainThread, then delegate to the plain overloads.
 */
package com.pelvovik.core.android.util.typeclasses

import com.pelvovik.core.android.util.onMainThread
import io.reactivex.Observable

fun <T> Observable<T>.subscribeOnce(onNext: (T) -> Unit) {
    this.subscribe(SingleUseObserver(onNext))
}

fun <T> Observable<T>.subscribeOnce(
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit
) {
    this.subscribe(SingleUseObserver(onNext, onError))
}

fun <T> Observable<T>.subscribeOnceUI(onNext: (T) -> Unit) {
    this.onMainThread().subscribeOnce(onNext)
}

/**
 * A call with only onNext resolves to the one-argument overload above, because Kotlin prefers a
 * candidate that needs no default arguments.
 */
fun <T> Observable<T>.subscribeOnceUI(
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit = {}
) {
    this.onMainThread().subscribeOnce(onNext, onError)
}
