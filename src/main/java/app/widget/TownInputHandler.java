/*
 * Handles two kinds of TownActivity input. invoke() starts the location path. invoke(input) takes a
 * string that is a town search query when type is 1 and a temperature unit for any other type. The unit
 * path saves the setting and schedules a full refresh so the widget picks it up.
 */
package app.widget;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.TownActivity;

import org.json.JSONObject;

import kotlin.Unit;

import tasks.BackgroundTask;

import text.ActionRunnable;

public final class TownInputHandler implements Function0, Function1 {
    public final TownActivity activity;
    public final int type;

    public TownInputHandler(TownActivity activity, int index) {
        this.type = index;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        TownActivity activity = this.activity;
        // Without the permission, the request goes out with code 1 and nothing more happens here.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            activity.useCurrentLocation();
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object input) {
        try {
            Unit value = Unit.INSTANCE;
            int index = 0;
            TownActivity activity = this.activity;
            String text = (String) input;
            switch (type) {
                case 1: {
                    // Searches only when the query has a non-blank character.
                    while (index < text.length()) {
                        char ch = text.charAt(index);
                        // Both checks are needed: isWhitespace misses no-break spaces and
                        // isSpaceChar misses tabs and newlines, so text such as " \t" never starts
                        // a search.
                        if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                            index++;
                            continue;
                        }
                        ViewGroup results = activity.suggestionsLayout;
                        // Clears earlier suggestions and shows a placeholder before the background
                        // search starts. The break ends the scan at the first non-blank character,
                        // so each call runs one search.
                        results.removeAllViews();
                        ViewFactory column = activity.page;
                        LinearLayout suggestionsLayout = activity.suggestionsLayout;
                        ViewFactory.addBodyText(column, "Searching\u2026", suggestionsLayout, 12);
                        ActionRunnable search = new ActionRunnable(activity, text, 12);
                        new BackgroundTask(search).start();
                        break;
                    }
                    return value;
                }
                default: {
                    // With a saved config, the unit goes through saveCategory, which keeps the
                    // selected category and the cached data. Before any config exists, it is held
                    // in pendingUnit until MarketLoadTask applies it.
                    if (activity.getSharedPreferences("hn", 0).contains("config")) {
                        JSONObject config = FeedStore.getConfig(activity).put("tempUnit", text);
                        FeedStore.saveCategory(activity, config);
                    } else {
                        activity.pendingUnit = text;
                    }
                    // 6 includes the bit with value 2, so this requests a full refresh.
                    FeedStore.scheduleRefreshFlags(activity, 6);
                    return value;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
