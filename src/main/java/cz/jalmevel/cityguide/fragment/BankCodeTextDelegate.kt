package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

// Bank code text change delegate; keeps the text in the form's state under its key.
internal class BankCodeTextDelegate(private val state: Bundle?, private val key: String) : IEditTextDelegate {
    override fun afterTextChanged(text: String, valid: Boolean) {
        state?.putString(key, text)
    }
}
