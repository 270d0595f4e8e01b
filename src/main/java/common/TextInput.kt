package common

import android.text.InputType
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView

/** A one-line text field in the dialog; its positive button hands the typed text to callback. */
fun MaterialDialog.textInput(callback: MaterialDialog.(CharSequence) -> Unit): MaterialDialog {
    val field = EditText(windowContext).apply {
        inputType = InputType.TYPE_CLASS_TEXT
        // A single line keeps Enter from adding line breaks.
        setSingleLine()
    }
    customView(view = field)
    // The field is read when the button is pressed, so the latest text is handed on.
    positiveButton(android.R.string.ok) { callback(field.text) }
    return this
}
