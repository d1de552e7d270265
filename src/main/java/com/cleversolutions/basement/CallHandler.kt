/*
 * Runs actions either on one background handler thread or on the main thread, wrapping each action
 * in a job that can be cancelled before it runs. self and main run the action inline when already
 * on the target thread and post it otherwise, while nextFrame, IO and delay always post to the
 * background thread. Each plain job runs at most once, and a repeating job reposts itself after
 * each run until it is cancelled or a post fails. Failed posts are only logged.
 */
package com.cleversolutions.basement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

internal object CallHandler {

    private val handlerThread = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The thread must be started before its looper is read, or the looper would still be null.
     */
    private val handler: Handler = run {
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    fun self(action: () -> Unit): CallJob {
        val job = CJob(action)
        if (handlerThread === Thread.currentThread())
            job.run()
        else if (!handler.post(job))
            Debug.logError("CallHandler Self invalid POST")
        return job
    }


    fun nextFrame(action: () -> Unit): CallJob {
        val job = CJob(action)
        if (!handler.post(job))
            Debug.logError("CallHandler Next frame invalid POST")
        return job
    }


    fun main(
        onCatch: ((Throwable) -> Unit)? = null,
        action: () -> Unit
    ): CallJob {
        val job = CJob(action, onCatch)
        if (mainHandler.looper.thread === Thread.currentThread())
            job.run()
        else if (!mainHandler.post(job))
            Debug.logError("CallHandler main invalid POST")
        return job
    }


    fun IO(errorTitle: String = "", action: () -> Unit): CallJob {
        // IO errors are logged with errorTitle as the message instead of the default
        // "CallHandler".
        val job = CJob(action) { it.logException(message = errorTitle) }
        if (!handler.post(job))
            Debug.logError("CallHandler IO invalid POST")
        return job
    }


    fun delay(milliseconds: Long, action: () -> Unit): CallJob {
        val job = CJob(action)
        if (!handler.postDelayed(job, milliseconds))
            Debug.logError("CallHandler delay invalid POST")
        return job
    }


    fun repeating(milliseconds: Long, action: () -> Unit): CallJob {
        val job = CJobRepeating(milliseconds, action)
        job.invoke()
        return job
    }

    private class CJob(
        private val action: () -> Unit,
        private val onCatch: ((Throwable) -> Unit)? = null
    ) : CallJob, Runnable {
        override var isActive: Boolean = true

        override fun run() {
            try {
                // Cleared before the action runs, so a later cancel does nothing and a second run
                // skips the action.
                if (isActive) {
                    isActive = false
                    action()
                }
            } catch (e: Throwable) {
                try {
                    // Falls back to the default log only when no onCatch is given, and errors
                    // thrown by the handler itself are swallowed.
                    onCatch?.invoke(e) ?: e.logException(message = "CallHandler")
                } catch (ignore: Throwable) {
                }
            }
        }

        override fun cancel() {
            if (isActive) {
                isActive = false
                // Removes the job from both handlers because it may sit in either queue.
                handler.removeCallbacks(this)
                mainHandler.removeCallbacks(this)
            }
        }
    }

    private class CJobRepeating(
        private val milliseconds: Long,
        private val action: () -> Unit
    ) : CallJob, Runnable {

        override var isActive: Boolean = true

        override fun run() {
            try {
                if (isActive) {
                    action()
                    // Reposting happens only when the action returns normally.
                    invoke()
                }
            } catch (e: Throwable) {
                e.logException(message = "CallHandler")
            }
        }

        override fun cancel() {
            if (isActive) {
                isActive = false
                handler.removeCallbacks(this)
            }
        }

        fun invoke() {
            if (!handler.postDelayed(this, milliseconds)) {
                Debug.logError("CallHandler repeating invalid POST")
                isActive = false
            }
        }
    }
}
