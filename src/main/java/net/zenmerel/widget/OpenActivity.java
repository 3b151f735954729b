/*
 * Forwards an http or https link from its intent to the intent built by
 * WidgetRenderer.linkIntent. It then always finishes, so nothing of its own stays on screen.
 */
package net.zenmerel.widget;

import android.app.Activity;
import android.os.Bundle;

import app.widget.WidgetRenderer;

public final class OpenActivity extends Activity {
    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String dataString = getIntent().getDataString();
        if (dataString == null) {
            dataString = "";
        }
        if (dataString.startsWith("https://") || dataString.startsWith("http://")) {
            try {
                // Any failure to start the target is dropped, and the activity still finishes
                // below.
                startActivity(WidgetRenderer.linkIntent(this, dataString));
            } catch (Throwable e) {
            }
        }
        finish();
    }
}
