/*
 * A text field row that keeps its text in textValue, so the text survives rebinding. bind copies
 * the settings into the view and shows the validator's message as the field error. It also
 * installs a watcher that stores each edit, validates it again and reports it to the delegate set
 * by setTextChangedDelegate.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import cz.jalmevel.et_kutils.R
import kotlinx.android.synthetic.main.widget_edit_text.view.*

interface IEditTextDelegate {
    // valid is true when there is no validator or when the validator returns null.
    fun afterTextChanged(text: String, valid: Boolean)
}

/**
 * A labelled text field. The validator returns an error message for invalid text, or null.
 */
class EditTextWidget(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var hint: String = ""
    var textValue: String? = null
    var editable: Boolean = true
    var isClickable: Boolean = false
    var bgColorRes: Int = R.color.transparent
    var required: Boolean = false
    var validator: ((String) -> String?)? = null
    var inputTypeEditText: Int = InputType.TYPE_CLASS_TEXT
    var imeOptionsEditText: Int = EditorInfo.IME_ACTION_NEXT
    private var delegate: IEditTextDelegate? = null

    fun setTextChangedDelegate(delegate: IEditTextDelegate) {
        this.delegate = delegate
    }

    override fun getViewLayoutId() = R.layout.widget_edit_text

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.setBackgroundResource(bgColorRes)
        holder.itemView.editText.apply {
            // The watcher is cleared before setText, so putting back the stored text is not
            // reported as an edit.
            setTextChangedListener(null)
            hint = if (required) "${this@EditTextWidget.hint} *" else this@EditTextWidget.hint
            inputType = inputTypeEditText
            imeOptions = imeOptionsEditText
            setText(textValue)
            // A field with no stored text shows no error, even when it is required.
            error = textValue?.let { validator?.invoke(it) }
            // a field with its own click action opens that action instead of the keyboard
            isFocusableInTouchMode = editable && onClickListener == null
            isFocusable = isFocusableInTouchMode
            // A read-only field stays enabled when isClickable is set, so it can still take taps.
            isEnabled = editable || this@EditTextWidget.isClickable
            setOnClickListener(onClickListener)
            setTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val text = s.toString()
                    textValue = text
                    val message = validator?.invoke(text)
                    error = message
                    delegate?.afterTextChanged(text, message == null)
                }
            })
        }
    }
}
