/*
 * Tests the pure rules under the refresh and the screens: which categories a refresh picks around
 * the stored one, how saving keeps the shown category, what config cleaning keeps, how RSS and
 * Atom items are parsed and ordered, how places are parsed and searched, and when quote lists
 * count as stale. Most tests set state through the "hn" preferences via AppRun's store, then call
 * FeedStore, FeedUtils, NewsSources or QuoteLists directly. Place searches are answered from the
 * stub server's data, so their counts depend on those files.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.widget.FeedStore;
import app.widget.FeedUtils;
import app.widget.NewsSources;
import app.widget.PlaceLabel;
import app.widget.QuoteLists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the refresh and the screens rest on: category picking, config cleaning, feed parsing, places. */
public class FeedRulesTest extends AppRun {
    void categories(int count, int current) throws Exception {
        // Categories are named c0, c1… with labels C0, C1…, so the id lists below read as
        // positions.
        JSONArray cats = new JSONArray();
        for (int i = 0; i < count; i++) cats.put(new JSONObject().put("id", "c" + i).put("label", "C" + i));
        store("config", new JSONObject().put("symbols", new JSONArray()).put("cats", cats));
        // The current category is stored as an index into cats, not as an id.
        prefs().edit().putInt("cat", current).commit();
    }

    List<String> picked(int extra) {
        List<String> ids = new ArrayList<>();
        // extra is passed straight to pickFeeds and only the ids are kept, in the order returned.
        for (JSONObject cat : FeedStore.pickFeeds(context, extra)) ids.add(cat.optString("id"));
        return ids;
    }

    @Test
    public void pickFeedsAlternatesAroundTheCurrentCategory() throws Exception {
        categories(5, 0);
        // From c0 the picks alternate one forward, one back with wraparound: c1, then c4, then c2,
        // then c3; extra 1 gives the current one plus one step each way, extra 0 the current one
        // alone.
        assertEquals(List.of("c0", "c1", "c4", "c2", "c3"), picked(Integer.MAX_VALUE));
        assertEquals(List.of("c0", "c1", "c4"), picked(1));
        assertEquals(List.of("c0"), picked(0));
        categories(4, 1);
        // With 4 categories from c1, c3 is both two ahead and two back, and it appears only once.
        assertEquals(List.of("c1", "c2", "c0", "c3"), picked(Integer.MAX_VALUE));
        // A stored index past the end is clamped to the last category.
        categories(3, 7);
        assertEquals(2, FeedStore.getCategoryIndex(context));
    }

    @Test
    public void savingKeepsTheShownCategoryById() throws Exception {
        categories(3, 2);
        store("cache", new JSONObject().put("updatedAt", 5));
        JSONObject reordered = FeedStore.getConfig(context);
        JSONArray cats = reordered.getJSONArray("cats");
        // c2 was shown at index 2 and is moved to the front, so only its position changes.
        reordered.put("cats", new JSONArray().put(cats.get(2)).put(cats.get(0)).put(cats.get(1)));
        FeedStore.saveCategory(context, reordered);
        // The stored index follows c2 to 0, and the cache is kept, since only the order changed.
        assertEquals(0, prefs().getInt("cat", -1));
        assertTrue(prefs().contains("cache"));
        // A whole new config drops the cache and selects its own "cat".
        FeedStore.saveConfig(context, reordered.put("cat", "c1").put("source", "app"));
        // The new config's "cat" is an id, c1, which sits at index 2 in the order c2, c0, c1.
        assertEquals(2, prefs().getInt("cat", -1));
        assertFalse(prefs().contains("cache"));
        assertFalse(prefs().contains("copiedAt"));
    }

    @Test
    public void sanitizeConfigKeepsOnlyWhatTheWidgetCanUse() throws Exception {
        JSONArray feeds = new JSONArray().put(new JSONObject().put("name", "Good").put("rss", "https://a.example/rss"))
                .put(new JSONObject().put("name", "Plain").put("rss", "http://b.example/rss"));
        JSONObject raw = new JSONObject().put("source", "elsewhere").put("place", "Leeds").put("lat", 95).put("lon", 1)
                .put("tempUnit", "kelvin").put("symbols", new JSONArray().put("brk.b").put("no spaces").put("^GSPC"))
                .put("cats", new JSONArray().put(new JSONObject().put("id", "news").put("label", "NEWS").put("feeds", feeds))
                        .put(new JSONObject().put("id", "").put("feeds", feeds)));
        // Traced: the category with an empty id is dropped, leaving 1; the http feed is dropped,
        // leaving 1; symbols are upper-cased and the one with a space removed; source becomes
        // "site"; kelvin becomes fahrenheit; and a latitude of 95 removes lat.
        JSONObject clean = FeedStore.sanitizeConfig(raw);
        assertEquals(1, clean.getJSONArray("cats").length());
        assertEquals(1, clean.getJSONArray("cats").getJSONObject(0).getJSONArray("feeds").length());
        assertEquals("[\"BRK.B\",\"^GSPC\"]", clean.getJSONArray("symbols").toString());
        assertEquals("site", clean.getString("source"));
        assertEquals("fahrenheit", clean.getString("tempUnit"));
        assertFalse(clean.has("lat"));
        // With no category left to use, cleaning returns null rather than an empty config.
        assertNull(FeedStore.sanitizeConfig(new JSONObject().put("cats", new JSONArray())));
    }

    @Test
    public void findItemsReadsRssAndAtomNewestFirst() {
        // The title &amp;amp; decodes to a single &, the CDATA title loses its tags, and the item
        // with an empty title is skipped.
        String rss = "<rss><channel><item><title>Old &amp;amp; cold</title><link>https://a.example/1</link>"
                + "<pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate></item>"
                + "<item><title><![CDATA[New <b>one</b>]]></title><link>https://a.example/2</link>"
                + "<pubDate>Wed, 02 Dec 2026 10:00:00 GMT</pubDate></item><item><title></title></item></channel></rss>";
        List<JSONObject> items = FeedUtils.findItems(rss, "A", 5);
        assertEquals(2, items.size());
        assertEquals("New one", items.get(0).optString("title"));
        assertEquals("Old & cold", items.get(1).optString("title"));
        assertEquals("https://a.example/2", items.get(0).optString("url"));
        // The December 2 item comes before the December 1 item, so the order is by date and not by
        // position in the feed.
        assertTrue(items.get(0).optLong("t") > items.get(1).optLong("t"));
        String atom = "<feed><entry><title>Atom story</title><link href=\"https://b.example/x\"/>"
                + "<updated>2026-12-02T10:00:00Z</updated></entry><entry><title>Undated</title></entry></feed>";
        // With a limit of 1, only the dated Atom story comes back, its link taken from the href
        // attribute.
        List<JSONObject> entries = FeedUtils.findItems(atom, "B", 1);
        assertEquals(1, entries.size());
        assertEquals("https://b.example/x", entries.get(0).optString("url"));
        assertEquals(java.time.Instant.parse("2026-12-02T10:00:00Z").toEpochMilli(), entries.get(0).optLong("t"));
    }

    @Test
    public void placesParseAndSearchNarrowByState() throws Exception {
        PlaceLabel known = NewsSources.parsePlace(new JSONObject().put("place", "Jackson, MI").put("lat", 1).put("lon", 2));
        // "Jackson, MI" splits at the comma into title and subtitle, and the state code gives the
        // full state name as fallbackTitle.
        assertEquals("Jackson", known.title);
        assertEquals("MI", known.subtitle);
        assertEquals("Michigan", known.fallbackTitle);
        PlaceLabel foreign = NewsSources.parsePlace(new JSONObject().put("place", "Leeds, England").put("lat", 1).put("lon", 2));
        // A part after the comma that is not a state leaves the subtitle empty, and label()
        // returns the whole place text.
        assertEquals("", foreign.subtitle);
        assertEquals("Leeds, England", foreign.label());
        // Without lat and lon there is no place.
        assertNull(NewsSources.parsePlace(new JSONObject().put("place", "Leeds")));
        assertEquals(2, NewsSources.searchPlaces("Jackson").size());
        // Spaces and letter case are ignored, and a state after the comma puts that state's
        // Jackson first.
        assertEquals("MS", NewsSources.searchPlaces("  Jackson, ms ").get(0).subtitle);
        // Outside the US, the text after the first comma of fallbackTitle is the country.
        assertEquals("United Kingdom", NewsSources.searchPlaces("Leeds").get(0).fallbackTitle.split(", ")[1]);
    }

    @Test
    public void quoteListsFallBackToTheWatchlistAndAgeAfterFiveMinutes() throws Exception {
        // An unknown kind falls back to the watchlist.
        assertEquals("watch", QuoteLists.findKind("nonsense").id);
        assertFalse(QuoteLists.isStale(context, "watch"));
        // With an empty cache the watchlist is not stale but gainers is, since no entry exists for
        // it.
        assertTrue(QuoteLists.isStale(context, "gainers"));
        store("cache", new JSONObject().put("lists", new JSONObject()
                .put("gainers", new JSONObject().put("at", System.currentTimeMillis() - 200000).put("items", new JSONArray()))));
        assertFalse(QuoteLists.isStale(context, "gainers"));
    }
}
