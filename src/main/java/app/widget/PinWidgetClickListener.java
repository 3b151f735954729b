/*
 * Button handler that asks the launcher to pin a widget of widgetClass. When pinning requests are
 * unsupported, it shows a long toast telling the user to add the widget by hand.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import net.zenmerel.widget.SetupActivity;

public final class PinWidgetClickListener implements View.OnClickListener {

    public final SetupActivity activity;
    public final Class widgetClass;

    public PinWidgetClickListener(SetupActivity setupActivity, Class widgetClass) {
        this.activity = setupActivity;
        this.widgetClass = widgetClass;
    }


    @Override
    final public void onClick(View v) {
        SetupActivity activity = this.activity;
        Context ctx = activity;
        AppWidgetManager manager = ctx.getSystemService(AppWidgetManager.class);
        if (manager.isRequestPinAppWidgetSupported()) {
            ComponentName cn = new ComponentName(ctx, widgetClass);
            // Passes no extras and no success callback, so nothing here learns whether the user
            // accepted.
            manager.requestPinAppWidget(cn, null, null);
        } else {
            // A long toast gives the instruction more time on screen.
            Toast.makeText(ctx, "Long-press your home screen and choose Widgets.", Toast.LENGTH_LONG).show();
        }
    }
}
