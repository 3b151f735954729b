/*
 * Handles taps on list rows built by ViewFactory. Mode 0 marks the tapped row through
 * highlightChoice before reporting its item; any other mode does the same, reporting through
 * the listener cast to Function1.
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
    public final kotlin.jvm.functions.Function1 listener;

    public RowClickListener(ViewFactory viewFactory, LinearLayout linearLayout, String str, kotlin.jvm.functions.Function1 valueCallback, int mode) {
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
                this.column.highlightChoice(this.layout, this.item);
                this.listener.invoke(this.item);
                return;
            default:
                this.column.highlightChoice(this.layout, this.item);
                ((kotlin.jvm.functions.Function1) this.listener).invoke(this.item);
                return;
        }
    }
}
