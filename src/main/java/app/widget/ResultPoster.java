/*
 * Delivers a background result to a setup screen; type picks the target class and how payload and
 * extra are read. Type 0 reports a NewsActivity save, 1 finishes a TownActivity save, 2 lists
 * TownActivity place suggestions, and any other value lists WatchlistActivity search results. It
 * changes views, so it has to run on the UI thread.
 */
package app.widget;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zenmerel.widget.NewsActivity;
import net.zenmerel.widget.TownActivity;
import net.zenmerel.widget.WatchlistActivity;

import org.json.JSONObject;

public final class ResultPoster implements Runnable {
    public final int type;
    public final SetupBaseActivity target;
    public final Object payload;
    public final Object extra;

    /**
     * type must match the class of target and the kinds of payload and extra, or the casts in run
     * throw ClassCastException.
     */
    public ResultPoster(SetupBaseActivity target, Object payload, Serializable extra, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Town-save form; the type is fixed at 1, with payload the config and extra the chosen place.
     */
    public ResultPoster(JSONObject config, TownActivity activity, PlaceLabel label) {
        this.type = 1;
        this.payload = config;
        this.target = activity;
        this.extra = label;
    }

    @Override
    public final void run() {
        String message;
        switch (this.type) {
            case 0: {
                NewsActivity activity = (NewsActivity) this.target;
                JSONObject effectiveConfig = (JSONObject) this.payload;
                kotlin.Triple localToggleState = (kotlin.Triple) this.extra;

                TextView statusView = activity.statusView;

                if (effectiveConfig != null) {
                    if ((Boolean) localToggleState.getFirst()) {
                        message = effectiveConfig.toString();
                        // Looks for an "id":"local" entry in the serialized config. The note about
                        // missing local news appears only when the local toggle is on and that
                        // entry is not found.
                        if (kotlin.text.StringsKt.indexOf(message, "\"id\":\"local\"", 0, false) >= 0) {
                            message = "Saved.";
                        } else {
                            message =
                                    "Saved. The site has no local news for this town yet.";
                        }
                    } else {
                        message = "Saved.";
                    }
                } else {
                    // A null config stands for a failed save, whatever the toggle says.
                    message = "Couldn't save. Check your connection and try again.";
                }
                statusView.setText(message);
                break;
            }
            case 1: {
                TownActivity activity2 = (TownActivity) this.target;
                JSONObject config = (JSONObject) this.payload;
                PlaceLabel display = (PlaceLabel) this.extra;

                if (config == null) {
                    TextView statusView = activity2.statusView;
                    statusView.setText("Couldn't save. Check your connection and try again.");
                } else {
                    // Saves, refreshes all widgets, schedules refresh flags, shows the toast and
                    // closes the screen, in that order. A null config skips all of it and only
                    // sets the status text.
                    FeedStore.saveConfig(activity2, config);
                    WidgetUpdater.updateAllWidgets(activity2);
                    FeedStore.scheduleRefreshFlags(activity2, 6);
                    Toast.makeText(activity2, "Town: " + display.label(), Toast.LENGTH_SHORT).show();
                    activity2.finish();
                }
                break;
            }
            case 2: {
                TownActivity activity3 = (TownActivity) this.target;
                String query = (String) this.extra;
                ViewGroup suggestionsLayout = activity3.suggestionsLayout;
                suggestionsLayout.removeAllViews();
                List<PlaceLabel> placeLabels = (List<PlaceLabel>) this.payload;
                // No matches adds the message, and the loop below adds no rows.
                if (placeLabels.isEmpty()) {
                    ViewFactory page = activity3.page;
                    ViewFactory.addBodyText(page, "Nothing found for “" + query + "”. Try a ZIP code, or a town with its state.", activity3.suggestionsLayout, 12);
                }
                for (PlaceLabel label2 : placeLabels) {
                    ViewFactory page = activity3.page;
                    LinearLayout layout = activity3.suggestionsLayout;
                    Iterable<String> parts =
                            kotlin.collections.CollectionsKt.listOf(new String[]{label2.title, label2.fallbackTitle});
                    // Keeps only the non-empty title and fallbackTitle. Title "Springfield" with
                    // an empty fallbackTitle gives detail "Springfield"; two non-empty values are
                    // joined with ", ".
                    ArrayList nonEmpty = new ArrayList();
                    for (String s : parts) {
                        if (((String) s).length() > 0) {
                            nonEmpty.add(s);
                        }
                    }
                    String detail = kotlin.collections.CollectionsKt.joinToString(nonEmpty, ", ", "", "", -1, "...", null);
                    // Tapping the row runs MarketLoadTask for this place in mode 1.
                    page.addInfoRow(layout, "", detail, new ClickRouter(0, new MarketLoadTask(activity3, label2, 1)), "›");
                }
                break;
            }
            default: {
                WatchlistActivity activity4 = (WatchlistActivity) this.target;
                String query2 = (String) this.extra;
                ViewGroup watchlistResults = activity4.resultsContainer;
                watchlistResults.removeAllViews();
                List<kotlin.Pair> localResults = (List<kotlin.Pair>) this.payload;
                // A null payload means the search failed, which is a different message from an
                // empty list, meaning no matches.
                if (localResults == null) {
                    ViewFactory layoutHelper = activity4.layoutHelper;
                    ViewFactory.addBodyText(layoutHelper, "Couldn't search just now. Check your connection.", activity4.resultsContainer, 12);
                } else if (localResults.isEmpty()) {
                    ViewFactory column = activity4.layoutHelper;
                    ViewFactory.addBodyText(column, "Nothing found for “" + query2 + "”.", activity4.resultsContainer, 12);
                }
                for (kotlin.Pair result : localResults == null ? (List<kotlin.Pair>) (List) kotlin.collections.CollectionsKt.emptyList() : localResults) {
                    String sym = (String) result.getFirst();
                    String suffix = (String) result.getSecond();
                    ViewFactory row = activity4.layoutHelper;
                    // Each result pair gives the symbol and a suffix; the "+" row runs
                    // WatchlistAddTask for that symbol in mode 1.
                    row.addInfoRow(activity4.resultsContainer, sym, suffix, new ClickRouter(0, new WatchlistAddTask(activity4, sym, 1)), "+");
                }
                break;
            }
        }
    }
}
