/*
 * Gathers subscriptions registered through untilDestroy into one CompositeDisposable that
 * onDestroy disposes. After that, RxJava disposes anything newly added at once. log forwards
 * strings to outputLogVerbose.
 */
package com.pelvovik.core.android.viewmodel

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

abstract class BaseViewModel {
    private val disposablesUntilDestroyed = CompositeDisposable()

    val outputLogVerbose = PublishSubject.create<String>()

    protected fun log(string: String) {
        outputLogVerbose.onNext(string)
    }

    protected fun Disposable.untilDestroy() {
        disposablesUntilDestroyed.add(this)
    }

    fun onDestroy() {
        disposablesUntilDestroyed.dispose()
    }
}
