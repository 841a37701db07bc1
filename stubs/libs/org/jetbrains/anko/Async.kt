// Stand-in for the Anko commons library: doAsync runs a task on a background thread; uiThread and
// runOnUiThread run a block on the main thread, uiThread only while its receiver is still alive.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "Task failed", t)
        }
    }
}

/** Runs f with the receiver on the main thread, unless it was collected, finished or detached. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    // Anko's uiThread skips only a collected receiver and returns a Boolean; this stub also skips
    // a finishing activity or a fragment whose activity is gone or finishing.
    onMainThread {
        val receiver = weakRef.get() ?: return@onMainThread
        if (receiver is Activity && receiver.isFinishing) return@onMainThread
        if (receiver is Fragment && receiver.activity?.isFinishing != false) return@onMainThread
        f(receiver)
    }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    onMainThread { f() }
}
