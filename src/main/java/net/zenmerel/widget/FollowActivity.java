/*
 * Shows the sync-code screen. With no follow code stored in the "hn" preferences it offers a field
 * to enter one. Once a code is stored it shows when the last check ran, with buttons to sync now
 * or stop following. Those controls are FollowCodeAction instances told apart by their number and
 * given this activity. runWithStatus writes a message to the status line built at the end of
 * onCreate, then runs a callback on a background task.
 */
package net.zenmerel.widget;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.ButtonStyle;
import app.widget.FollowCodeAction;
import app.widget.SetupBaseActivity;
import app.widget.ViewFactory;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import tasks.BackgroundTask;

import text.ActionRunnable;

public final class FollowActivity extends SetupBaseActivity {
    /**
     * Created by onCreate; runWithStatus throws if it is called before that.
     */
    public TextView statusView;

    public final void runWithStatus(String message, Function0 callback) {
        TextView textView = this.statusView;
        if (textView != null) {
            textView.setText(message);
            // The message is set first, on the calling thread, before the background work starts
            // with the callback and this activity.
            new BackgroundTask(new ActionRunnable(callback, this, 2)).start();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewFactory viewFactory = new ViewFactory(this);
        viewFactory.addHeader("Keep in step", true);
        LinearLayout layout = viewFactory.addCard(viewFactory.rootLayout);
        if (getSharedPreferences("hn", 0).getString("followCode", null) == null) {
            viewFactory.addParagraph("Use the site's sync code (on newsdesk.example: Settings › System › Sync across devices). With it the widget follows your site settings by itself: change your watchlist on the computer and the phone widget has it at its next refresh.", layout, 15.0f, R.color.text);
            ViewFactory.addTextField(viewFactory, "Your sync code: 32 letters and numbers", "Follow my site settings", layout, new FollowCodeAction(this, 0));
        } else {
            // A followAt of 0, the default when the key is missing, means no check is recorded, so
            // the "Last checked" phrase is left out. Any other value is turned by DateUtils into a
            // relative phrase.
            long followAt = getSharedPreferences("hn", 0).getLong("followAt", 0L);
            String paragraphText = "Following your site settings." + (followAt > 0 ? " Last checked " + DateUtils.getRelativeTimeSpanString(followAt) + "." : "") + " The widget checks for changes each time it refreshes.";
            viewFactory.addParagraph(paragraphText, layout, 15.0f, R.color.text);
            viewFactory.addButton("Sync now", ButtonStyle.PRIMARY, layout, new FollowCodeAction(this, 1));
            viewFactory.addButton("Stop following", ButtonStyle.DANGER, layout, new FollowCodeAction(this, 2));
        }
        // The status paragraph is added in both branches, so it always sits under whichever
        // controls were shown.
        this.statusView = viewFactory.addParagraph("", layout, 14.0f, R.color.text);
        viewFactory.addSectionHeader("While following");
        ViewFactory.addBodyText(viewFactory, "Town, News and Watchlist open the site to change. The look, ticker and data options stay in this app.", null, 2);
        ViewFactory.addBodyText(viewFactory, "Private the same way as on the site: your settings are encrypted with the code, the code never leaves your devices, and the app can only read them.", null, 14);
        viewFactory.show();
    }
}
