package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

// Cost text change delegate; changes are ignored.
internal class CostTextDelegate : IEditTextDelegate {
    /**
     * Empty on purpose; cost edits need no reaction beyond the widget itself.
     */
    override fun afterTextChanged(text: String, valid: Boolean) {
    }
}
