/*
 * Starts a distress through DistressManager each time inputTryDistress fires and emits the result
 * on outputDistressItem. On failure it emits on outputError and, unless the status is a 4xx client
 * error or the flow was cancelled, schedules another start one second later on a java.util.Timer.
 * Cancelling sets the flag, cancels any pending timer task and emits outputCancelled. Destroying
 * the view model cancels the same way but emits nothing. A new try clears the flag first.
 */
package com.pelvovik.core.android.viewmodel

import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ActiveDistressStartViewModel : BaseViewModel() {
    val inputTryDistress = PublishSubject.create<Unit>()
    val inputCancelTrigger = PublishSubject.create<Unit>()

    val outputCancelled = PublishSubject.create<Unit>()
    val outputError = PublishSubject.create<Throwable>()
    val outputDistressItem = PublishSubject.create<Distress>()

    private var timerTask: TimerTask? = null

    /**
     * Volatile because it is read on the retry path, which can run on the Timer's thread, and
     * written by subscribers and disposal.
     */
    @Volatile
    private var cancelled = false

    init {
        inputCancelTrigger.subscribe { tryToCancelDistress() }.untilDestroy()
        inputTryDistress.subscribe { cancelled = false; tryToStartDistress() }.untilDestroy()
        // Registered as a disposable so that onDestroy also stops pending retries.
        Disposables.fromAction { cancelled = true; timerTask?.cancel() }.untilDestroy()
    }

    private fun tryToStartDistress() {
        DistressManager.getInstance().startDistress().subscribeOnce { result ->
            // start distress
            result.onSuccess { distress ->
                outputDistressItem.onNext(distress)
            }

            result.onError { tryLaterWithError(it) }
        }
    }

    internal fun tryLaterWithError(throwable: Throwable) {
        outputError.onNext(throwable)

        // Any error that is not an APIError counts as status 500 and is retried, while an APIError
        // with status 404 is not.
        val statusCode = (throwable as? APIError)?.status ?: 500

        // client errors are not retried, nor is anything after cancellation
        if (statusCode in 400..499 || cancelled)
            return

        val timer = Timer()

        val timerTaskItem = object : TimerTask() {
            override fun run() {
                this@ActiveDistressStartViewModel.tryToStartDistress()
            }
        }

        timer.schedule(timerTaskItem, TimeUnit.SECONDS.toMillis(1))

        timerTask = timerTaskItem
    }

    private fun tryToCancelDistress() {
        cancelled = true
        timerTask?.cancel()
        timerTask = null
        outputCancelled.onNext(Unit)
    }
}
