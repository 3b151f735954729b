/*
 * Handles every broadcast a widget receives. Size changes and system update calls rebuild the
 * affected ids with WidgetRenderer; taps arrive as custom actions in onReceive, which flip or set
 * values in the "hn" SharedPreferences, redraw all widgets through WidgetUpdater, and sometimes
 * ask FeedStore for a fetch. Those preferences are the shared state: each handler writes its key
 * before the redraw, so the rebuilt views see the new value. Actions not listed are left to
 * AppWidgetProvider.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    // Re-render when the widget's size changes so the right layout is used.
    @Override
    public final void onAppWidgetOptionsChanged(
        Context context, AppWidgetManager mgr, int widgetId, Bundle options) {
        RemoteViews views = WidgetRenderer.buildWidgetViews(context, getClass(), widgetId);
        mgr.updateAppWidget(widgetId, views);
    }

    // Map every tap to its handler: each redraws the widgets, some also start a fetch.
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // Intents with no action go straight to the platform handler, which also keeps the
            // switch on a null string from throwing.
            super.onReceive(context, intent);
            return;
        }
        switch (action) {
            case "net.zenmerel.widget.REFRESH":
                // Show immediately that the tap registered, on every layout.
                ConnectivityManager conn = context.getSystemService(ConnectivityManager.class);
                // getActiveNetwork returns null when offline; the chosen text is stored with its
                // time before the redraw.
                String loading = (conn.getActiveNetwork() != null)
                                     ? "Updating\u2026"
                                     : "No connection. Will update when back online.";
                context.getSharedPreferences("hn", 0)
                    .edit()
                    .putString("status", loading)
                    .putLong("statusAt", System.currentTimeMillis())
                    .commit();
                WidgetUpdater.updateAllWidgets(context);
                FeedStore.scheduleRefreshFlags(context, 6);
                return;
            case "net.zenmerel.widget.WATCH":
                // Reads the current flag and writes its inverse, so each tap toggles it; an unset
                // flag counts as false and becomes true.
                context.getSharedPreferences("hn", 0)
                    .edit()
                    .putBoolean("watchCollapsed",
                                !context.getSharedPreferences("hn", 0).getBoolean("watchCollapsed",
                                                                                  false))
                    .commit();
                WidgetUpdater.updateAllWidgets(context);
                return;
            case "net.zenmerel.widget.NEWS":
                context.getSharedPreferences("hn", 0)
                    .edit()
                    .putBoolean("foldNews",
                                !context.getSharedPreferences("hn", 0).getBoolean("foldNews", false))
                    .commit();
                WidgetUpdater.updateAllWidgets(context);
                return;
            case "net.zenmerel.widget.FORECAST":
                context.getSharedPreferences("hn", 0)
                    .edit()
                    .putBoolean("foldWeather",
                                !context.getSharedPreferences("hn", 0)
                                     .getBoolean("foldWeather", false))
                    .commit();
                WidgetUpdater.updateAllWidgets(context);
                return;
            case "net.zenmerel.widget.LIST":
            case "net.zenmerel.widget.LIST_NEXT":
                if ("net.zenmerel.widget.LIST".equals(action)) {
                    String kind = intent.getStringExtra("list");
                    // A missing list extra is saved as the empty string.
                    QuoteLists.saveKind(context, kind != null ? kind : "", "marketList");
                } else {
                    ListKind current =
                        QuoteLists.loadKind(context, "marketList");
                    java.util.List presets = QuoteLists.presets;
                    // Steps to the next preset and wraps: with three presets and the current one
                    // at index 2, (2 + 1) % 3 gives 0. A current kind not in presets gives indexOf
                    // -1, so it lands on the first preset.
                    int index = (presets.indexOf(current) + 1) % presets.size();
                    QuoteLists.saveKind(
                        context, ((ListKind) presets.get(index)).id, "marketList");
                }
                WidgetUpdater.updateAllWidgets(context);
                ListKind saved =
                    QuoteLists.loadKind(context, "marketList");
                // The new list is drawn at once from what is stored, then fetched only if its data
                // is stale.
                if (QuoteLists.isStale(context, saved.id)) {
                    FeedStore.scheduleRefresh(context, false, true);
                }
                return;
            case "net.zenmerel.widget.NEXT":
            case "net.zenmerel.widget.PREV":
                // NEXT and PREV leave the switch and share the category-stepping code below it.
                break;
            default:
                super.onReceive(context, intent);
                return;
        }
        int direction;
        if ("net.zenmerel.widget.NEXT".equals(intent.getAction())) {
            direction = 1;
        } else {
            direction = -1;
        }
        java.util.List categories = FeedStore.getCategories(context);
        // Adding size keeps the sum non-negative before %, since Java's remainder keeps the
        // dividend's sign: index 0, direction -1 and 5 categories give (0 - 1 + 5) % 5 = 4,
        // wrapping to the last category.
        int newIndex = (FeedStore.getCategoryIndex(context) + direction + categories.size())
            % categories.size();
        context.getSharedPreferences("hn", 0).edit().putInt("cat", newIndex).commit();
        WidgetUpdater.updateAllWidgets(context);
        // Passes 1 to pickFeeds when saveData is off and 0 when it is on.
        int extra = !context.getSharedPreferences("hn", 0).getBoolean("saveData", false) ? 1 : 0;
        java.util.ArrayList feeds = FeedStore.pickFeeds(context, extra);
        if (feeds.isEmpty()) {
            return;
        }
        // Fetch once as soon as one of the shown feeds is stale.
        for (Object feed : feeds) {
            String id = ((JSONObject) feed).optString("id");
            if (FeedStore.isStale(context, id)) {
                // Returns after the first stale feed, so one tap schedules at most one fetch.
                FeedStore.scheduleRefreshFlags(context, 4);
                return;
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int i : ids) {
            RemoteViews views = WidgetRenderer.buildWidgetViews(context, getClass(), i);
            mgr.updateAppWidget(i, views);
        }
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("hn", 0);
        String raw = prefs.getString("cache", "{}");
        long cachedAt;
        try {
            // A missing updatedAt reads as 0, which makes the cache count as stale; text that is
            // not JSON is rethrown unchecked.
            cachedAt = new JSONObject(raw).optLong("updatedAt");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        // Fresh means updated less than 55 minutes ago: a cache written 30 minutes earlier is
        // fresh, one written 60 minutes earlier is not.
        boolean fresh = now - cachedAt < 55 * 60 * 1000L;
        boolean hourly = prefs.getBoolean("hourly", false);
        // With hourly updates on, skip the refresh while the cache is still fresh.
        if (!hourly || !fresh) {
            FeedStore.scheduleRefreshFlags(context, 6);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
