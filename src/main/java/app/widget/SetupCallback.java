/*
 * Callback for the settings screen's controls, told apart by mode. 0 and 2 open the sync code
 * screen, 1 opens the site's send-to-widget page, 3 to 6 and 11 store a switch, 7 opens the
 * download page, 8 and 9 save ticker settings and ask for a markets refresh, 10 stores the refresh
 * rate, and 12 maps a category to the label shown in the News summary.
 */
package app.widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.FollowActivity;
import net.zenmerel.widget.RefreshJob;
import net.zenmerel.widget.SetupActivity;

import org.json.JSONObject;

public final class SetupCallback implements Function0<CharSequence>, Function1<Object, CharSequence>, View.OnClickListener {
    public final SetupActivity activity;
    public final int mode;

    public SetupCallback(SetupActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final CharSequence invoke() {
        return invoke(null);
    }

    @Override
    public final void onClick(View view) {
        invoke(null);
    }

    /**
     * Switches pass their new Boolean, the refresh rate its key and the News summary a category;
     * clicks pass null.
     */
    @Override
    public final CharSequence invoke(Object value) {
        SetupActivity activity = this.activity;
        switch (this.mode) {
            case 0:
            case 2:
                // The sync code screen starts the settings screen anew when it finishes.
                activity.startActivity(new Intent(activity, FollowActivity.class));
                activity.finish();
                return "";
            case 1: {
                String code = activity.getSharedPreferences("hn", 0).getString("code", null);
                activity.startActivity(WidgetRenderer.siteIntent(activity, "https://news.example/widget/send" + (code != null ? "?k=" + code : "")));
                return "";
            }
            case 3:
                SetupActivity.putFlag(activity, "hideWatch", !(Boolean) value);
                return "";
            case 4:
                SetupActivity.putFlag(activity, "roomy", (Boolean) value);
                return "";
            case 5:
                SetupActivity.putFlag(activity, "clearBg", (Boolean) value);
                return "";
            case 6:
                SetupActivity.putFlag(activity, "browserLinks", (Boolean) value);
                return "";
            case 7:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/assets/widget-app/")));
                return "";
            case 9:
                SetupActivity.putFlag(activity, "ticker", (Boolean) value);
                // falls through: the ticker is saved like its other settings
            case 8:
                WidgetUpdater.updateAllWidgets(activity);
                FeedStore.scheduleRefresh(activity, false, true);
                return "";
            case 10:
                activity.getSharedPreferences("hn", 0).edit().putBoolean("hourly", "60".equals(value)).commit();
                RefreshJob.schedule(activity);
                return "";
            case 11:
                SetupActivity.putFlag(activity, "saveData", (Boolean) value);
                return "";
            default:
                String label = ((JSONObject) value).optString("label");
                return kotlin.text.StringsKt.substringBefore(label, " · ", label);
        }
    }
}
