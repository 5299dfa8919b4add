/*
 * Stand-in for the Anko helpers the app calls (org.jetbrains.anko is served by no registry here).
 * Only those members, each doing what its name says with the plain Android calls.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.longToast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

val Activity.ctx: Context
    get() = this

fun View.onClick(listener: (View?) -> Unit) = setOnClickListener(listener)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource can only be set")
    set(value) = setImageResource(value)

fun Context.indeterminateProgressDialog(message: Int): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(getString(message))
            show()
        }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    for ((key, value) in params) {
        intent.putExtra(key, value as Serializable?)
    }
    startActivity(intent)
}

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor = Executors.newCachedThreadPool()

/**
 * Runs task on a background thread; uiThread inside it posts back to the main thread while the
 * receiver is still alive.
 */
fun <T> T.async(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit<Unit> { context.task() }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    val receiver = weakRef.get() ?: return
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
