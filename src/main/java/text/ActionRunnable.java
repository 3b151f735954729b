/*
 * One callback class for many background and click actions, picked by mode. How first and second
 * are cast depends on the mode: 1 fetches followed settings for a typed code, 2 runs a callback
 * and posts its FilterState to the follow screen, 7 is the refresh job's work, 8 and 13 write
 * fetched news or a quote list into the cache, 9 opens a site path, 10 opens a setup screen,
 * 11 names a location fix, 12 searches places, and 14 opens the reader's page in the browser.
 */
package text;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import app.widget.ActivityTask;
import app.widget.FeedStore;
import app.widget.NewsSources;
import app.widget.PlaceLabel;
import app.widget.ResultPoster;
import app.widget.SyncClient;
import app.widget.WidgetRenderer;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.FollowActivity;
import net.zenmerel.widget.ReaderActivity;
import net.zenmerel.widget.RefreshJob;
import net.zenmerel.widget.TownActivity;

import org.json.JSONObject;

public final class ActionRunnable implements Function0, Function1, View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ActionRunnable(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    /**
     * The reader's open-in-browser button; the toolbar is not used.
     */
    public ActionRunnable(LinearLayout toolbar, ReaderActivity activity, String url) {
        this(activity, url, 14);
    }

    /**
     * Writes a fetched quote list into the cache under lists.<listId>.
     */
    public ActionRunnable(String listId, Object quotes) {
        this(listId, quotes, 13);
    }

    @Override
    public final Object invoke() {
        Object first = this.first;
        Object second = this.second;
        switch (this.mode) {
            case 1:
                return SyncClient.fetchSettings((Context) first, (String) second, true);
            case 2: {
                FollowActivity activity = (FollowActivity) second;
                Object result;
                try {
                    result = ((Function0) first).invoke();
                } catch (Throwable e) {
                    result = SyncClient.INSTANCE.errorResult("Couldn't reach the site just now.");
                }
                activity.runOnUiThread(new ActivityTask(result, activity, 0));
                return Unit.INSTANCE;
            }
            case 7: {
                JobParameters params = (JobParameters) first;
                RefreshJob job = (RefreshJob) second;
                try {
                    if (params.getExtras().getInt("markets") == 1) {
                        FeedStore.refreshMarkets(job, false);
                    } else {
                        boolean full = params.getExtras().getInt("full") == 1;
                        // A followed sync code is checked first, so the refresh uses its settings.
                        if (full && job.getSharedPreferences("hn", 0).getString("followCode", null) != null) {
                            try {
                                SyncClient.fetchSavedSettings(job, 4);
                            } catch (Throwable e) {
                            }
                        }
                        FeedStore.refresh(job, full);
                    }
                } catch (Throwable e) {
                } finally {
                    job.jobFinished(params, false);
                }
                return Unit.INSTANCE;
            }
            case 9: {
                Activity activity = (Activity) first;
                activity.startActivity(WidgetRenderer.siteIntent(activity, "https://news.example" + second));
                return Unit.INSTANCE;
            }
            case 10: {
                // The settings screen closes, since a setup screen starts it anew when it finishes.
                Activity activity = (Activity) first;
                activity.startActivity(new Intent(activity, (Class) second));
                activity.finish();
                return Unit.INSTANCE;
            }
            case 11: {
                TownActivity activity = (TownActivity) first;
                Location location = (Location) second;
                PlaceLabel label;
                try {
                    label = NewsSources.reverseGeocode(location.getLatitude(), location.getLongitude());
                } catch (Throwable e) {
                    label = null;
                }
                activity.runOnUiThread(new ActivityTask(label, activity, 2));
                return Unit.INSTANCE;
            }
            case 12: {
                TownActivity activity = (TownActivity) first;
                String query = (String) second;
                List places;
                try {
                    places = NewsSources.searchPlaces(query);
                } catch (Throwable e) {
                    places = CollectionsKt.emptyList();
                }
                activity.runOnUiThread(new ResultPoster(activity, places, query, 2));
                return Unit.INSTANCE;
            }
            default: {
                ReaderActivity activity = (ReaderActivity) first;
                String url = activity.webView != null && activity.webView.getUrl() != null ? activity.webView.getUrl() : (String) second;
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Modes 8 and 13 receive the cache object and store {items, at} under news.<category id> or
     * lists.<list id>.
     */
    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject cache = (JSONObject) obj;
            String group = this.mode == 8 ? "news" : "lists";
            String id = this.mode == 8 ? ((JSONObject) this.first).optString("id") : (String) this.first;
            JSONObject entries = cache.optJSONObject(group);
            if (entries == null) {
                entries = new JSONObject();
                cache.put(group, entries);
            }
            entries.put(id, new JSONObject().put("items", this.second).put("at", System.currentTimeMillis()));
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void onClick(View view) {
        invoke();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
