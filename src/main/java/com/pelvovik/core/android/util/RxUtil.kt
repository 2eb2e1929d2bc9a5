/*
 * Small RxJava extensions that wrap any value in a single-item Observable and move downstream
 * delivery onto the Android main thread.
 */
package com.pelvovik.core.android.util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.CheckReturnValue

/** Wrap as an observable */
@CheckReturnValue
fun <T> T.justObservable(): Observable<T> = Observable.just(this)

@CheckReturnValue
fun <T> Observable<T>.onMainThread(): Observable<T> = this.observeOn(AndroidSchedulers.mainThread())
