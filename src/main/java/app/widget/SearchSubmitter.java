/*
 * Submit step of a search field, run by EditorActionListener on any editor action.
 */
package app.widget;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// Hides the keyboard, then reports the trimmed query.
public final class SearchSubmitter implements kotlin.jvm.functions.Function0 {
    public final ViewFactory column;
    public final EditText input;
    public final kotlin.jvm.functions.Function1 listener;

    public SearchSubmitter(ViewFactory viewFactory, EditText editText, kotlin.jvm.functions.Function1 valueCallback) {
        this.column = viewFactory;
        this.input = editText;
        this.listener = valueCallback;
    }

    @Override
    public final Object invoke() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.column.activity.getSystemService(InputMethodManager.class);
        // getSystemService may return null; then the keyboard stays open but the query is still
        // sent.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        }
        // The field's text goes through StringsKt.trim before reaching the listener; the field itself
        // is not cleared.
        this.listener.invoke(kotlin.text.StringsKt.trim(this.input.getText().toString()).toString());
        return kotlin.Unit.INSTANCE;
    }
}
