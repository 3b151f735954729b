/*
 * Carries two untyped values and a selector, and when run it dispatches to one of three screen
 * callbacks: applying fetched settings on the follow screen, saving a freshly fetched news
 * category, or applying a resolved place on the town screen. How first and second are cast depends
 * entirely on kind, so a task built with mismatched values fails with ClassCastException only when
 * it runs. The news branch calls NewsSources.buildSources on the calling thread and posts its outcome
 * through runOnUiThread. The other two branches set view text directly.
 */
package app.widget;

import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kotlin.Result;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

import net.zenmerel.widget.FollowActivity;
import net.zenmerel.widget.NewsActivity;
import net.zenmerel.widget.TownActivity;

import org.json.JSONObject;

/** Runs one of several activity callbacks, picked by {@code kind}. */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /** kind selects the branch in run: 0, 1, or anything else. */
    public ActivityTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object missing = null;
        int id = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (id) {
            case 0:
                FilterState state = (FilterState) first;
                FollowActivity activity = (FollowActivity) second;
                // Only enabled settings mark shared state changed and schedule a refresh with
                // flags 6; disabled settings skip both but still report below.
                if (state.enabled) {
                    WidgetUpdater.updateAllWidgets(activity);
                    FeedStore.scheduleRefreshFlags(activity, 6);
                }
                String message = state.name;
                // A non-null name is shown in the status view and the screen stays open; otherwise
                // a short toast says whether the widget is updating, and the screen finishes.
                if (message != null) {
                    TextView status = activity.statusView;
                    // An unset binding throws instead of silently skipping the message.
                    if (status == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    status.setText(message);
                    return;
                }
                Toast.makeText(activity, state.enabled ? "Got your site settings. The widget is updating." : "Already up to date.", Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            case 1:
                NewsActivity activity2 = (NewsActivity) first;
                Triple saved = (Triple) second;
                Object result;
                // Any Throwable from fetching or building is captured as a Result.Failure, so this
                // branch does not throw, and a failure reaches the UI as a null category.
                try {
                    // The saved Triple must hold two Booleans and a List, passed to fetch in that
                    // order; any other shape fails the casts.
                    result = FeedStore.sanitizeConfig(NewsSources.buildSources(activity2.loadConfig(), null,
                            (Boolean) saved.getFirst(), (Boolean) saved.getSecond(), (List) saved.getThird(), 6));
                } catch (Throwable e) {
                    result = new Result.Failure(e);
                }
                JSONObject category = (JSONObject) (!(result instanceof Result.Failure) ? result : missing);
                // Only a successful category is saved, marked changed and followed by a refresh
                // with flags 4.
                if (category != null) {
                    FeedStore.saveCategory(activity2, category);
                    WidgetUpdater.updateAllWidgets(activity2);
                    FeedStore.scheduleRefreshFlags(activity2, 4);
                }
                // ResultPoster receives the category, which may be null, plus the saved Triple.
                activity2.runOnUiThread(new ResultPoster(activity2, category, saved, 0));
                return;
            default:
                PlaceLabel label = (PlaceLabel) first;
                TownActivity activity3 = (TownActivity) second;
                // A null label means the place could not be named, so the user is told to search
                // instead and savePlace is not called.
                if (label == null) {
                    TextView status2 = activity3.statusView;
                    if (status2 != null) {
                        status2.setText("Couldn't name that place. Search for your town instead.");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                }
                activity3.savePlace(label);
                return;
        }
    }
}
