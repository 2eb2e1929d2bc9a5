/*
 * Adapts an RxJava Observer to two lambdas and cancels upstream after the first item.
 */
package com.pelvovik.core.android.util.typeclasses

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Takes the first item only, then disposes its subscription.
 */
class SingleUseObserver<T>(
    private val next: (T) -> Unit,
    private val error: (Throwable) -> Unit = {}
) : Observer<T> {
    private var disposable: Disposable? = null

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onNext(t: T & Any) {
        // Disposal comes before next runs, so upstream is told to stop even if the handler throws.
        disposable?.dispose()
        next(t)
    }

    override fun onError(e: Throwable) {
        error(e)
    }

    // Completion has no handler, so an empty stream calls neither next nor error.
    override fun onComplete() {}
}
