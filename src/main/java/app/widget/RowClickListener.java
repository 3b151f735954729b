/*
 * Handles taps on list rows built by ViewFactory. Mode 0 marks the tapped row through
 * highlightSelected before reporting its item; any other mode flips the row through toggleSelected
 * and reports through RowCallback.
 */
package app.widget;

import android.view.View;
import android.widget.LinearLayout;

// Marks the tapped row, then passes its item to the callback.
public final class RowClickListener implements View.OnClickListener {
    public final int mode;
    public final ViewFactory column;
    public final LinearLayout layout;
    public final String item;
    public final h.l_2 listener;

    public RowClickListener(ViewFactory viewFactory, LinearLayout linearLayout, String str, h.l_2 valueCallback, int mode) {
        this.mode = mode;
        this.column = viewFactory;
        this.layout = linearLayout;
        this.item = str;
        this.listener = valueCallback;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.column.highlightSelected(this.layout, this.item);
                this.listener.b(this.item);
                return;
            default:
                this.column.toggleSelected(this.layout, this.item);
                ((RowCallback) this.listener).b(this.item);
                return;
        }
    }
}
