/*
 * Adapts the platform check-change event to a Function1 callback, dropping the button itself.
 */
package app.widget;

import android.widget.CompoundButton;

// Forwards a switch's new checked state to the listener.
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final kotlin.jvm.functions.Function1 listener;

    public CheckChangeListener(kotlin.jvm.functions.Function1 valueCallback) {
        this.listener = valueCallback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The state is boxed to Boolean since invoke takes an Object.
        this.listener.invoke(Boolean.valueOf(isChecked));
    }
}
