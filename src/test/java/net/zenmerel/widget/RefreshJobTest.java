/*
 * Runs the background refresh through Phone.runJob with a full, partial or markets extra, and then
 * inspects what FeedStore's cache holds and how job 4 is rescheduled. A full run fetches news,
 * weather, the alert, quotes and the latest version code. A partial run fetches only the current
 * news category, and only when it is stale; a markets run fetches the quote lists and ticker news.
 * The config stored beforehand, or the one behind a followed sync code, decides the town,
 * categories and symbols fetched.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.widget.FeedStore;
import app.widget.QuoteLists;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Phone;

public class RefreshJobTest extends AppRun {
    @Test
    public void fullRefreshFetchesNewsWeatherAlertQuotesAndVersion() throws Exception {
        store("config", jackson("AAPL", "ZZZZ"));
        Phone.runJob(extras("full"));
        JSONObject cache = FeedStore.getCache(context);
        // The current category and, on the phone's metered network, one neighbour each side.
        assertFalse(cache.getJSONObject("news").has("international"));
        for (String id : new String[]{"local", "national", "tech"}) {
            JSONArray items = cache.getJSONObject("news").getJSONObject(id).getJSONArray("items");
            assertTrue(id, items.length() > 0);
            assertTrue(items.getJSONObject(0).getString("url").startsWith("https://"));
            assertTrue(items.getJSONObject(0).getLong("t") > 0);
        }
        JSONObject weather = cache.getJSONObject("weather");
        // The cache keeps six hourly and five daily entries, with wind in mph for this config.
        assertEquals(6, weather.getJSONArray("hours").length());
        assertEquals(5, weather.getJSONArray("days").length());
        assertEquals("mph", weather.getString("windUnit"));
        // The most severe of the two alerts at the point.
        assertEquals("Winter Storm Warning", cache.getString("alert"));
        // Unknown symbols are left out.
        assertEquals(1, cache.getJSONArray("quotes").length());
        assertEquals("AAPL", cache.getJSONArray("quotes").getJSONObject(0).getString("sym"));
        // The version check stores the server's latest version code, here 1.
        assertEquals(1, prefs().getLong("latestCode", 0));
        assertTrue(cache.getLong("updatedAt") > 0);
        // Without the hourly pref the periodic job repeats every 30 minutes, 1,800,000 ms; the
        // data-saver test sets hourly and gets 3,600,000.
        assertEquals(30 * 60000L, pendingJob(4).getIntervalMillis());
    }

    @Test
    public void dataSaverFetchesTheCurrentCategoryOnly() throws Exception {
        store("config", jackson());
        // cat 2 selects the third category, international, and saveData skips the neighbours, so
        // the news object has exactly one key.
        prefs().edit().putBoolean("saveData", true).putInt("cat", 2).putBoolean("hourly", true).commit();
        Phone.runJob(extras("full"));
        JSONObject news = FeedStore.getCache(context).getJSONObject("news");
        assertEquals(1, news.length());
        assertTrue(news.has("international"));
        assertEquals(60 * 60000L, pendingJob(4).getIntervalMillis());
    }

    @Test
    public void partialRefreshFetchesOnlyAStaleCurrentCategory() throws Exception {
        store("config", jackson("AAPL"));
        // A partial run fetches news only, so weather and quotes stay absent from the cache.
        Phone.runJob(extras("partial"));
        JSONObject cache = FeedStore.getCache(context);
        assertTrue(cache.getJSONObject("news").has("local"));
        assertFalse(cache.has("weather"));
        assertFalse(cache.has("quotes"));
        long at = cache.getJSONObject("news").getJSONObject("local").getLong("at");
        // Run again at once, local is still fresh, so its at timestamp is unchanged and it was not
        // refetched.
        Phone.runJob(extras("partial"));
        assertEquals(at, FeedStore.getCache(context).getJSONObject("news").getJSONObject("local").getLong("at"));
    }

    @Test
    public void marketsRefreshFetchesTheMarketAndTickerLists() throws Exception {
        store("config", jackson());
        // The active list is set as the market list and trending as the ticker list; with the
        // ticker on and showing market news, a markets run fetches both lists and the ticker
        // headlines.
        QuoteLists.saveKind(context, "active", "marketList");
        QuoteLists.saveKind(context, "trending", "tickerList");
        prefs().edit().putBoolean("ticker", true).putString("tickerShows", "marketnews").commit();
        Phone.runJob(extras("markets"));
        JSONObject lists = FeedStore.getCache(context).getJSONObject("lists");
        JSONArray active = lists.getJSONObject("active").getJSONArray("items");
        assertEquals(10, active.length());
        assertFalse(active.getJSONObject(0).getString("name").isEmpty());
        assertTrue(lists.has("trending"));
        assertTrue(FeedStore.getCache(context).getJSONArray("tickerNews").length() > 0);
        assertFalse(QuoteLists.isStale(context, "active"));
        // A markets run never touches news, so the cache has no news object.
        assertNull(FeedStore.getCache(context).optJSONObject("news"));
    }

    @Test
    public void fullRefreshFollowsTheStoredSyncCode() throws Exception {
        // The followed entry names another town and symbol, and nothing is stored locally. The
        // full run pulls the entry first, so the config, quotes and weather all follow it.
        putSyncEntry(CODE, jackson("MSFT").put("place", "Ann Arbor, MI").put("lat", 42.2808).put("lon", -83.743));
        prefs().edit().putString("followCode", CODE).commit();
        Phone.runJob(extras("full"));
        JSONObject config = FeedStore.getConfig(context);
        assertEquals("follow", config.getString("source"));
        assertEquals("Ann Arbor, MI", config.getString("place"));
        assertEquals("MSFT", FeedStore.getCache(context).getJSONArray("quotes").getJSONObject(0).getString("sym"));
        assertNotNull(FeedStore.getCache(context).getJSONObject("weather"));
    }
}
