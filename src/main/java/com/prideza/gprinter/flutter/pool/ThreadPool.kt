package com.prideza.gprinter.flutter.pool

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** One worker pool for blocking printer I/O and one main-thread Handler for delayed and UI work. */
object ThreadPool {
    private val executor = Executors.newCachedThreadPool()
    private val handler = Handler(Looper.getMainLooper())

    fun submit(task: () -> Unit) {
        executor.execute(task)
    }

    fun postDelay(task: () -> Unit, delayMillis: Long) {
        handler.postDelayed(task, delayMillis)
    }

    fun removeAllCallbacksAndMessages() {
        handler.removeCallbacksAndMessages(null)
    }

    /** Runs the task at once on the main thread, or posts it there from any other thread. */
    fun onMainScheduler(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) task() else handler.post(task)
    }
}
