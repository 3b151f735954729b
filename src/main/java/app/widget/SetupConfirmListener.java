/*
 * Dialog button handler that applies a prepared config for SetupActivity. It saves the config,
 * refreshes all widgets, schedules refresh flags and rebuilds the settings page. The button index
 * i is ignored, so any button this listener is attached to applies the config.
 */
package app.widget;

import android.content.DialogInterface;

import net.zenmerel.widget.SetupActivity;

import org.json.JSONObject;

public final class SetupConfirmListener implements DialogInterface.OnClickListener {

    public final SetupActivity activity;
    public final JSONObject config;

    public SetupConfirmListener(SetupActivity setupActivity, JSONObject config) {
        this.activity = setupActivity;
        this.config = config;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        JSONObject config = this.config;
        SetupActivity activity = this.activity;
        // Save config
        FeedStore.saveConfig(activity, config);
        // Update widgets
        WidgetUpdater.updateAllWidgets(activity);
        // Schedule refresh jobs
        FeedStore.scheduleRefreshFlags(activity, 6);
        // Rebuild settings page
        activity.buildSettingsPage();
    }
}
