/*
 * Exercises the small, medium and large widgets under Robolectric. Each test seeds the stored
 * config, cache and prefs, places widgets through the shadow AppWidgetManager, and asserts on
 * shown texts, view visibility and scheduled jobs. Views are read either from the manager's latest
 * views or from Phone.render, which applies the app's views inside an AppWidgetHostView so list
 * adapters fill. A render reads the prefs as they stand, so changes between renders show up on the
 * next one. Taps are simulated by sending the widget's action intents straight to
 * LargeWidget.onReceive.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Phone;

public class WidgetTest extends AppRun {
    AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context);
    }

    /**
     * The returned id's views can be read right away; the first test reads "Tap to set up"
     * straight after placing.
     */
    int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        return shadowOf(manager()).createWidget(provider, layout);
    }

    /**
     * The story is dated minutesAgo minutes before now (minutes × 60000 ms). Its url is built from
     * the title's hash, so different titles usually give different links.
     */
    static JSONObject story(String title, long minutesAgo) throws Exception {
        return new JSONObject().put("title", title).put("url", "https://paper.example/" + title.hashCode())
                .put("source", "Paper").put("t", System.currentTimeMillis() - minutesAgo * 60000);
    }

    static JSONArray stories(int count) throws Exception {
        JSONArray items = new JSONArray();
        // Story 1 is 5 minutes old and each later story is one minute older, so the newest shows
        // as "5m".
        for (int i = 0; i < count; i++) items.put(story("Story " + (i + 1), 5 + i));
        return items;
    }

    /** Jackson with AAPL and MSFT, weather, an alert, local news and quotes cached now. */
    void cached(JSONArray localItems) throws Exception {
        store("config", jackson("AAPL", "MSFT"));
        long now = System.currentTimeMillis();
        // These values are shown rounded in the large widget: 34.4 as "34°", hi 43.2 and lo 25 as
        // "43° / 25°", and code 61 as "Light rain".
        JSONObject weather = new JSONObject().put("temp", 34.4).put("code", 61).put("day", true).put("hi", 43.2).put("lo", 25)
                .put("at", now).put("hours", new JSONArray().put(new JSONObject().put("t", "3p").put("temp", 36).put("code", 3).put("day", true)))
                .put("days", new JSONArray().put(new JSONObject().put("name", "Sat").put("code", 0).put("hi", 40).put("lo", 20)));
        // pct 1.234 shows as "▲ 1.23%", and MSFT's negative pct shows with ▼.
        JSONArray quotes = new JSONArray()
                .put(new JSONObject().put("sym", "AAPL").put("price", 190.5).put("chg", 2.3).put("pct", 1.234))
                .put(new JSONObject().put("sym", "MSFT").put("price", 410).put("chg", -2).put("pct", -0.5));
        // updatedAt and the news time are both now, so the cache counts as fresh. The number of
        // local items is what the "· N stories" heading reports.
        store("cache", new JSONObject().put("weather", weather).put("alert", "Flood Watch").put("quotes", quotes).put("updatedAt", now)
                .put("news", new JSONObject().put("local", new JSONObject().put("items", localItems).put("at", now))));
    }

    @Test
    public void placingAWidgetDrawsItAndAsksForAFullRefresh() throws Exception {
        // With no config stored yet, the widget asks to be set up, and placing it schedules job 1
        // as a full refresh.
        int id = place(LargeWidget.class, R.layout.widget_large);
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("Tap to set up"));
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
        // Hourly refreshes skip the extra fetch while the cache is under 55 minutes old.
        context.getSystemService(android.app.job.JobScheduler.class).cancelAll();
        // cancelAll above clears the first job, so the null check below sees only what this second
        // placement schedules.
        cached(stories(1));
        prefs().edit().putBoolean("hourly", true).commit();
        place(SmallWidget.class, R.layout.widget_small);
        assertNull(pendingJob(1));
    }

    @Test
    public void largeWidgetShowsTheCache() throws Exception {
        cached(stories(3));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Uses Phone.render rather than the manager's views so that the headline list's adapter
        // rows count among the texts.
        List<String> shown = texts(Phone.render(LargeWidget.class, id));
        // "JACKSON, MI · 3 stories" counts the cached local items, and "Paper · 5m" is the newest
        // story's source and age.
        for (String text : new String[]{"Jackson, MI", "Light rain", "34°", "43° / 25°", "⚠ Flood Watch", "3p", "36°", "Sat", "40° / 20°",
                "TECH", "LOCAL", "NATIONAL", "JACKSON, MI · 3 stories", "Paper · 5m", "Story 1", "Story 3", "AAPL", "190.50", "▲ 1.23%",
                "MSFT", "▼ 0.50%"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Only the prefix is checked, because the time after it depends on the clock.
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("News and stocks updated ")));
    }

    @Test
    public void headlineRowsFollowTheRoomySettingAndTheWatchlistItsFlags() throws Exception {
        cached(stories(5));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Five stories fit as rows (six compact ones fit an unknown height) but not roomy (four).
        assertEquals(View.VISIBLE, Phone.render(LargeWidget.class, id).findViewById(R.id.headlines).getVisibility());
        // With roomy on, five stories no longer fit as rows, so the scrolling list replaces the
        // rows. hideWatch hides the watchlist section.
        prefs().edit().putBoolean("roomy", true).putBoolean("hideWatch", true).commit();
        View roomy = Phone.render(LargeWidget.class, id);
        assertEquals(View.VISIBLE, roomy.findViewById(R.id.headlines_list).getVisibility());
        assertEquals(View.GONE, roomy.findViewById(R.id.headlines).getVisibility());
        assertEquals(View.GONE, roomy.findViewById(R.id.watch).getVisibility());
        // A config with no symbols and an empty cache give each section its placeholder text.
        store("config", jackson());
        prefs().edit().putBoolean("hideWatch", false).commit();
        store("cache", new JSONObject());
        List<String> empty = texts(Phone.render(LargeWidget.class, id));
        assertTrue(empty.contains("No stocks on your watchlist yet"));
        assertTrue(empty.contains("Loading headlines…"));
        assertTrue(empty.contains("Not updated yet"));
    }

    @Test
    public void statusLinePrefersErrorThenUpdateThenAge() throws Exception {
        cached(stories(1));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Back-dating updatedAt by 3 hours (3 × 3,600,000 ms) makes the status line report that
        // the data is out of date.
        JSONObject cache = new JSONObject(prefs().getString("cache", "{}")).put("updatedAt", System.currentTimeMillis() - 3 * 3600000L);
        store("cache", cache);
        assertTrue(texts(Phone.render(LargeWidget.class, id)).stream().anyMatch(t -> t.startsWith("Out of date · last updated ")));
        // An available version takes the status line over from the age text.
        prefs().edit().putLong("latestCode", 99).putString("latestName", "2.0").commit();
        assertTrue(texts(Phone.render(LargeWidget.class, id)).contains("Version 2.0 is available · tap ⚙"));
        // A status stamped now wins over the update notice.
        prefs().edit().putString("status", "Updating…").putLong("statusAt", System.currentTimeMillis()).commit();
        assertTrue(texts(Phone.render(LargeWidget.class, id)).contains("Updating…"));
        // Once statusAt is 3 minutes old (3 × 60,000 ms), the status is no longer shown.
        prefs().edit().putLong("statusAt", System.currentTimeMillis() - 3 * 60000L).commit();
        assertFalse(texts(Phone.render(LargeWidget.class, id)).contains("Updating…"));
    }

    /**
     * Mimics a launcher resize: it stores a single size in dp in the widget's options, then calls
     * the provider's onAppWidgetOptionsChanged itself so the widget redraws for that size.
     */
    void resize(int id, float width, float height) {
        Bundle options = new Bundle();
        ArrayList<SizeF> sizes = new ArrayList<>();
        sizes.add(new SizeF(width, height));
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes);
        manager().updateAppWidgetOptions(id, options);
        shadowOf(manager()).getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(context, manager(), id, options);
    }

    @Test
    public void resizingWiderThanTallGivesTheWideLayoutWithChart() throws Exception {
        cached(stories(2));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Chart heights are set in pixels, so the expected dp values are scaled by the display
        // density.
        float density = context.getResources().getDisplayMetrics().density;
        // At 700×600 dp, wider than tall, the wide layout shows the market chips and a 200 dp
        // chart.
        resize(id, 700, 600);
        View tall = shadowOf(manager()).getViewFor(id);
        assertEquals(View.VISIBLE, tall.findViewById(R.id.mk_chips).getVisibility());
        assertEquals(View.VISIBLE, tall.findViewById(R.id.wx_chart).getVisibility());
        assertEquals(Math.round(200 * density), tall.findViewById(R.id.wx_chart).getLayoutParams().height);
        // At 440 dp tall the chart shrinks to 120 dp, and at 400 dp it is hidden altogether.
        resize(id, 700, 440);
        assertEquals(Math.round(120 * density), shadowOf(manager()).getViewFor(id).findViewById(R.id.wx_chart).getLayoutParams().height);
        resize(id, 700, 400);
        assertEquals(View.GONE, shadowOf(manager()).getViewFor(id).findViewById(R.id.wx_chart).getVisibility());
        // Taller than wide gives the narrow layout: the chips are hidden and the forecast is
        // shown.
        resize(id, 400, 700);
        View narrow = shadowOf(manager()).getViewFor(id);
        assertEquals(View.GONE, narrow.findViewById(R.id.mk_chips).getVisibility());
        assertEquals(View.VISIBLE, narrow.findViewById(R.id.forecast).getVisibility());
    }

    /**
     * Sends the action to a fresh LargeWidget, as a broadcast would. The "list" extra is added
     * only when one is given.
     */
    void send(String action, String list) {
        Intent intent = new Intent(context, LargeWidget.class).setAction(action);
        if (list != null) intent.putExtra("list", list);
        new LargeWidget().onReceive(context, intent);
    }

    @Test
    public void refreshTapShowsItsStatusAndAsksForAFullRefresh() throws Exception {
        cached(stories(1));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Clears the job scheduled by placing, so pendingJob(1) below can come only from the tap.
        context.getSystemService(android.app.job.JobScheduler.class).cancelAll();
        send("net.zenmerel.widget.REFRESH", null);
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("Updating…"));
        assertNotNull(pendingJob(1));
        // Once that refresh is done, the widget says so instead of still "Updating…".
        Phone.runJob(extras("full"));
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).stream().anyMatch(t -> t.startsWith("News and stocks updated ")));
        // Without a default or active network, a refresh tap reports that it will wait for a
        // connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("net.zenmerel.widget.REFRESH", null);
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("No connection. Will update when back online."));
    }

    @Test
    public void categoryTapsWrapAndFetchAStaleCategory() throws Exception {
        cached(stories(1));
        int id = place(LargeWidget.class, R.layout.widget_large);
        context.getSystemService(android.app.job.JobScheduler.class).cancelAll();
        // PREV from category 0 wraps to 3, the last, which is TECH. Its news is not cached, so job
        // 2 is scheduled without a full refresh.
        send("net.zenmerel.widget.PREV", null);
        assertEquals(3, prefs().getInt("cat", 0));
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("TECH"));
        assertEquals(0, pendingJob(2).getExtras().getInt("full"));
        send("net.zenmerel.widget.NEXT", null);
        // The default of 3 makes the check pass only if 0 is actually stored.
        assertEquals(0, prefs().getInt("cat", 3));
    }

    @Test
    public void foldTapsToggleTheirSections() throws Exception {
        cached(stories(1));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // Collapsing the watchlist leaves one summary line of symbols, arrows and percentages.
        send("net.zenmerel.widget.WATCH", null);
        assertTrue(prefs().getBoolean("watchCollapsed", false));
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("AAPL ▲1.23%    MSFT ▼0.50%"));
        send("net.zenmerel.widget.FORECAST", null);
        assertEquals(View.GONE, shadowOf(manager()).getViewFor(id).findViewById(R.id.forecast).getVisibility());
        send("net.zenmerel.widget.NEWS", null);
        assertEquals(View.GONE, shadowOf(manager()).getViewFor(id).findViewById(R.id.headlines).getVisibility());
        // A second NEWS tap unfolds the section again. The default of true makes the check pass
        // only if false is stored.
        send("net.zenmerel.widget.NEWS", null);
        assertFalse(prefs().getBoolean("foldNews", true));
    }

    @Test
    public void listChipsSaveTheListAndFetchItWhenStale() throws Exception {
        cached(stories(1));
        int id = place(LargeWidget.class, R.layout.widget_large);
        // The cache holds no gainers, so choosing that list schedules job 3 with markets=1 and
        // shows a loading line.
        send("net.zenmerel.widget.LIST", "gainers");
        assertEquals("gainers", prefs().getString("marketList", null));
        assertEquals(1, pendingJob(3).getExtras().getInt("markets"));
        assertTrue(texts(shadowOf(manager()).getViewFor(id)).contains("Loading gainers…"));
        // LIST_NEXT steps through the lists: gainers, then losers, then watch.
        send("net.zenmerel.widget.LIST_NEXT", null);
        assertEquals("losers", prefs().getString("marketList", null));
        send("net.zenmerel.widget.LIST_NEXT", null);
        assertEquals("watch", prefs().getString("marketList", null));
    }

    @Test
    public void mediumWidgetShowsAStoryAListOrTheTicker() throws Exception {
        cached(stories(1));
        int id = place(MediumWidget.class, R.layout.widget_medium);
        // A single story fills the widget, with category, place, source and age on one line.
        List<String> one = texts(Phone.render(MediumWidget.class, id));
        assertTrue(one.toString(), one.contains("LOCAL · JACKSON, MI · Paper · 5m") && one.contains("Story 1"));
        // With three stories the list view appears, along with a "3/3" counter.
        cached(stories(3));
        View list = Phone.render(MediumWidget.class, id);
        assertEquals(View.VISIBLE, list.findViewById(R.id.story_list).getVisibility());
        assertTrue(texts(list).contains("3/3"));
        prefs().edit().putBoolean("ticker", true).commit();
        // In ticker mode the flipper gets one child per cached story.
        assertEquals(3, ((ViewFlipper) Phone.render(MediumWidget.class, id).findViewById(R.id.ticker)).getChildCount());
        // Showing watchlist prices instead gives one child per symbol: AAPL and MSFT.
        prefs().edit().putString("tickerShows", "prices").putString("tickerList", "watch").commit();
        View prices = Phone.render(MediumWidget.class, id);
        assertEquals(2, ((ViewFlipper) prices.findViewById(R.id.ticker)).getChildCount());
        assertTrue(texts(prices).contains("AAPL   190.50   ▲ 1.23%"));
        prefs().edit().putString("tickerShows", "marketnews").commit();
        // The market news mode reads tickerNews, which is added here to the cache already stored.
        store("cache", new JSONObject(prefs().getString("cache", "{}")).put("tickerNews", stories(2)));
        List<String> news = texts(Phone.render(MediumWidget.class, id));
        assertTrue(news.toString(), news.contains("WATCHLIST NEWS · Paper · 5m"));
    }
}
