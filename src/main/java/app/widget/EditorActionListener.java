/*
 * Routes every keyboard editor action to SearchSubmitter.invoke().
 */
package app.widget;

import android.view.KeyEvent;
import android.widget.TextView;

// Any editor action submits the search.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final SearchSubmitter handler;

    public EditorActionListener(SearchSubmitter searchSubmitter) {
        this.handler = searchSubmitter;
    }

    @Override
    public final boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
        this.handler.invoke();
        // Returning true marks the action handled, so the platform does not run its default
        // behaviour for it.
        return true;
    }
}
