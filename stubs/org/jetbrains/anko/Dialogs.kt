// Stand-in for Anko's alert dialogs (Anko is not served): the same calls, on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(context: Context) {
    /**
     * Anko's AlertBuilder is a generic interface exposing ctx; this one exposes the platform
     * builder itself.
     */
    val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val alert = AlertBuilder(this)
    alert.builder.setMessage(message)
    if (title != null) alert.builder.setTitle(title)
    if (init != null) alert.init()
    return alert
}
