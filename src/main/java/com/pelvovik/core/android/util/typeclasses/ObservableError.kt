/*
 * Wraps a message as a failed Result that arrives through onNext rather than onError, so
 * subscribers handle failure as an ordinary value.
 */
package com.pelvovik.core.android.util.typeclasses

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

/**
 * An Observable that emits one Result.Error carrying the message, then completes.
 */
class ObservableError<T>(private val message: String) : Observable<Result<T>>() {
    override fun subscribeActual(observer: Observer<in Result<T>>) {
        // Nothing needs cancelling, hence the empty disposable; onSubscribe must still come before
        // any item under the Observer contract.
        observer.onSubscribe(Disposables.empty())
        observer.onNext(Result.Error(Exception(message)))
        observer.onComplete()
    }
}
