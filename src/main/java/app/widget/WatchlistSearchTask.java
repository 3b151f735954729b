/*
 * Serves as both the save callback and the query callback of the watchlist screen. invoke() writes the
 * activity's current symbol list into the stored settings under "symbols", persists them, redraws
 * every widget and schedules a refresh. invoke(query) takes the typed query and, when it has real content,
 * clears the results, shows a searching note and hands a WatchlistAddTask in mode 0 to a BackgroundTask.
 */
package app.widget;

import net.zenmerel.widget.WatchlistActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Saves the watchlist and refreshes, or starts a search for a typed query.
public final class WatchlistSearchTask implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function0 {
    public final WatchlistActivity activity;

    public WatchlistSearchTask(WatchlistActivity watchlistActivity) {
        this.activity = watchlistActivity;
    }

    @Override
    public final Object invoke() {
        WatchlistActivity activity = this.activity;
        JSONObject settings;
        try {
            settings = activity.loadConfig();
        } catch (Throwable e) {
            // A failure to load settings is swallowed, so nothing is saved or redrawn.
            settings = null;
        }
        if (settings != null) {
            JSONObject updated;
            try {
                updated = settings.put("symbols", new JSONArray(activity.symbols));
            } catch (JSONException e) {
                // The JSONException is rethrown unchecked through sneakyThrow, so invoke() needs no
                // throws clause.
                throw sneakyThrow(e);
            }
            FeedStore.saveCategory(activity, updated);
            WidgetUpdater.updateAllWidgets(activity);
            FeedStore.scheduleRefreshFlags(activity, 6);
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        String query = (String) obj;
        WatchlistActivity activity2 = this.activity;
        // Only search when the query has a character that is not blank.
        int index = 0;
        while (index < query.length()) {
            char ch = query.charAt(index);
            // isSpaceChar also catches no-break spaces that isWhitespace misses; an empty or
            // all-blank query runs off the end of the loop without starting a search.
            if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                index++;
                continue;
            }
            activity2.resultsContainer.removeAllViews();
            ViewFactory.addBodyText(activity2.layoutHelper, "Searching\u2026", activity2.resultsContainer, 12);
            new tasks.BackgroundTask(new WatchlistAddTask(activity2, query, 0)).start();
            break;
        }
        return kotlin.Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
