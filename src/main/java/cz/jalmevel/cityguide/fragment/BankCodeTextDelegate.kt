package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

// Bank code text change delegate; changes are ignored.
internal class BankCodeTextDelegate : IEditTextDelegate {
    /**
     * Empty on purpose; the widget handles input and validity without any callback work.
     */
    override fun afterTextChanged(text: String, valid: Boolean) {
    }
}
