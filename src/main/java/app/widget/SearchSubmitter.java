/*
 * Submit step of a search field, run by EditorActionListener on any editor action.
 */
package app.widget;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// Hides the keyboard, then reports the trimmed query.
public final class SearchSubmitter implements h.a_2 {
    public final ViewFactory column;
    public final EditText input;
    public final h.l_2 listener;

    public SearchSubmitter(ViewFactory viewFactory, EditText editText, h.l_2 valueCallback) {
        this.column = viewFactory;
        this.input = editText;
        this.listener = valueCallback;
    }

    @Override
    public final Object a() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.column.activity.getSystemService(InputMethodManager.class);
        // getSystemService may return null; then the keyboard stays open but the query is still
        // sent.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        }
        // The field's text goes through n.o_2.p before reaching the listener's b; the field itself
        // is not cleared.
        this.listener.b(n.o_2.p(this.input.getText().toString()).toString());
        return a.e_2.a;
    }
}
