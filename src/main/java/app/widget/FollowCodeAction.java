/*
 * Backs the follow screen's buttons and code entry. invoke() branches on mode: 1 starts a sync whose
 * follow-up is another FollowCodeAction in mode 3, which lands in the default branch and runs
 * SyncClient.fetchSavedSettings; 2 removes the follow keys from the "hn" prefs and closes the screen. invoke(code) checks
 * a typed code before any sync starts.
 */
package app.widget;

import android.widget.TextView;
import android.widget.Toast;

import net.zenmerel.widget.FollowActivity;

// Actions of the follow screen: sync now, stop following, or check an entered code.
public final class FollowCodeAction implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function0 {
    public final int mode;
    public final FollowActivity activity;

    public FollowCodeAction(FollowActivity followActivity, int i) {
        this.mode = i;
        this.activity = followActivity;
    }

    @Override
    public Object invoke() {
        FollowActivity activity = this.activity;
        switch (this.mode) {
            case 1:
                activity.runWithStatus("Syncing\u2026", new FollowCodeAction(activity, 3));
                return kotlin.Unit.INSTANCE;
            case 2:
                // Only the three follow keys are removed; every other stored setting stays.
                activity.getSharedPreferences("hn", 0).edit().remove("followCode").remove("followRev").remove("followAt").commit();
                Toast.makeText(activity, "Stopped. The widget keeps the settings it has; change them here.", Toast.LENGTH_LONG).show();
                activity.finish();
                return kotlin.Unit.INSTANCE;
            default:
                return SyncClient.fetchSavedSettings(activity, 2);
        }
    }

    @Override
    public Object invoke(Object obj) {
        String code = (String) obj;
        byte[] iv = SyncClient.decodeCode(code);
        // decodeCode returns null for text it cannot parse; the user then sees the error in status
        // and no sync starts.
        if (iv == null) {
            TextView textView = this.activity.statusView;
            textView.setText("That isn't a sync code. It has 32 letters and numbers.");
        } else {
            this.activity.runWithStatus("Checking\u2026", new text.ActionRunnable(this.activity, code, 1));
        }
        return kotlin.Unit.INSTANCE;
    }
}
