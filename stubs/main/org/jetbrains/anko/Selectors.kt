// Stand-in for Anko Commons' selector (org.jetbrains.anko:anko-commons is not served here): a dialog
// with the items as a list; a tap on an item calls onClick with its index.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    // AppCompat's AlertDialog; Anko builds an android.app.AlertDialog.
    AlertDialog.Builder(this).apply {
        if (title != null) {
            setTitle(title)
        }
        setItems(items.toTypedArray(), onClick)
    }.show()
}
