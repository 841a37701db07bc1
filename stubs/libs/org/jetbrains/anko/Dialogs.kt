// Stand-in for the Anko commons library: alert(message, title) { yesButton { } }.show().
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Unlike Anko's, this builder has no title, message or other button members.
 */
class AlertBuilder(context: Context) {
    internal val builder = AlertDialog.Builder(context)

    fun show(): DialogInterface = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val alert = AlertBuilder(this)
    alert.builder.setMessage(message)
    title?.let { alert.builder.setTitle(it) }
    init?.let { alert.it() }
    return alert
}

fun AlertBuilder.yesButton(handler: (dialog: DialogInterface) -> Unit) {
    builder.setPositiveButton(android.R.string.ok) { dialog, _ -> handler(dialog) }
}
