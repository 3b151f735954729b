/*
 * Adapts the platform check-change event to an h.l_2 callback, dropping the button itself.
 */
package app.widget;

import android.widget.CompoundButton;

// Forwards a switch's new checked state to the listener.
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final h.l_2 listener;

    public CheckChangeListener(h.l_2 valueCallback) {
        this.listener = valueCallback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The state is boxed to Boolean since b takes an Object.
        this.listener.b(Boolean.valueOf(isChecked));
    }
}
