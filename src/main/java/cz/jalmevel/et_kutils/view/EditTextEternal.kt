/*
 * Keeps its own list of the text watchers added through it, so clearTextChangedListeners can
 * remove them all in one call and setTextChangedListener can replace them with a single watcher.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import java.util.ArrayList

class EditTextEternal : AppCompatEditText {

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)

    private var mListeners: ArrayList<TextWatcher> = ArrayList()

    override fun addTextChangedListener(watcher: TextWatcher) {
        mListeners.add(watcher)
        super.addTextChangedListener(watcher)
    }

    override fun removeTextChangedListener(watcher: TextWatcher) {
        mListeners.remove(watcher)
        super.removeTextChangedListener(watcher)
    }

    fun setTextChangedListener(watcher: TextWatcher?) {
        clearTextChangedListeners()
        if (watcher != null) {
            addTextChangedListener(watcher)
        }
    }

    fun clearTextChangedListeners() {
        // Calls super so that mListeners is not changed while it is being iterated; the list is
        // emptied afterwards in one step.
        for (watcher in mListeners) {
            super.removeTextChangedListener(watcher)
        }
        mListeners.clear()
    }
}
