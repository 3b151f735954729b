/*
 * Runs on each insets change and replaces the view's padding outright, so any padding set in the
 * layout is overwritten.
 */
package app.widget;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// Pads the view so it clears the system bars and the keyboard.
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the system-bar and keyboard insets are read as one combined Insets
            // value.
            Insets composite = insets.getInsets(WindowInsets.Type.systemBars()
                                                | WindowInsets.Type.ime());
            int left = composite.left;
            int top = composite.top;
            int right = composite.right;
            int bottom = composite.bottom;
            v.setPadding(left, top, right, bottom);
            return insets;
        }
        // Before API 30 the older system-window inset getters are used instead.
        int left2 = insets.getSystemWindowInsetLeft();
        int top2 = insets.getSystemWindowInsetTop();
        int right2 = insets.getSystemWindowInsetRight();
        int bottom2 = insets.getSystemWindowInsetBottom();
        v.setPadding(left2, top2, right2, bottom2);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
