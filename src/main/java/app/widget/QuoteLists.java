/*
 * Manages the stock lists a widget can show, all kept in the JSON string under key cache in the hn
 * preferences. The watchlist lives in its top-level quotes array and is never fetched here; every
 * other preset is kept under lists.<id> with an items array and an at timestamp. refreshList
 * downloads a preset's list through a proxy, keeps up to ten symbols, fetches their quotes,
 * attaches names and hands the result to FeedStore.updateCache, and isStale decides when that is
 * due. buildFeedFromQuotes turns cached symbols into a news query, and saveKind and loadKind
 * remember the chosen list under a caller-supplied key.
 */
package app.widget;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import encoding.ByteEncoding;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import text.ActionRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QuoteLists {

    /**
     * The first entry, watch, has no URL and doubles as the fallback for unknown ids; each of the
     * others points at a ten-item remote list.
     */
    public static final List<ListKind> presets = CollectionsKt.listOf(new ListKind("watch", "Watchlist", null), new ListKind("trending", "Trending", "https://query1.finance.yahoo.com/v1/finance/trending/US?count=10"), new ListKind("active", "Most active", "https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?count=10&scrIds=most_actives"), new ListKind("gainers", "Gainers", "https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?count=10&scrIds=day_gainers"), new ListKind("losers", "Losers", "https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?count=10&scrIds=day_losers"));

    public static boolean isStale(Context c, String id) {
        try {
            Intrinsics.checkNotNullParameter(id, "id");
            // The watchlist is never reported stale, since refreshList has nothing to fetch for
            // it.
            if (!id.equals("watch")) {
                long now = System.currentTimeMillis();
                String cache = c.getSharedPreferences("hn", 0).getString("cache", "{}");
                Intrinsics.checkNotNull(cache);
                JSONObject lists = new JSONObject(cache).optJSONObject("lists");
                JSONObject entry;
                long optLong;
                // A missing lists object, entry or at value counts as time 0, so a list never
                // cached is stale; for example, at = now - 400000 gives 400000 > 300000, which is
                // stale.
                if (lists != null && (entry = lists.optJSONObject(id)) != null) {
                    optLong = entry.optLong("at");
                } else {
                    optLong = 0L;
                }
                // a cached list older than five minutes is stale
                if (now - optLong > 300000L) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            // A malformed cache string surfaces here as an unchecked JSONException.
            throw sneakyThrow(e);
        }
    }

    /**
     * Linear search over presets; an unknown id returns presets[0], the watchlist, so the result
     * is never null.
     */
    public static ListKind findKind(String id) {
        Object obj;
        Intrinsics.checkNotNullParameter(id, "id");
        Iterator<ListKind> it = presets.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((ListKind) obj).id.equals(id)) {
                break;
            }
        }
        ListKind listKind = (ListKind) obj;
        return listKind == null ? presets.get(0) : listKind;
    }

    public static JSONArray buildFeedFromQuotes(Context c, String id) throws InterruptedException, JSONException {
        Object obj;
        // Symbols come from the cache only, and a missing list behaves as an empty one.
        JSONArray cachedItems = getCachedItems(c, id);
        if (cachedItems == null) {
            cachedItems = new JSONArray();
        }
        IntRange until = RangesKt.until(0, cachedItems.length());
        ArrayList syms = new ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
        IntIterator it = until.iterator();
        while (it.hasNext()) {
            // optString yields an empty string when sym is absent, and such empty symbols pass the
            // filter below because their length is under 5.
            syms.add(cachedItems.getJSONObject(it.nextInt()).optString("sym"));
        }
        ArrayList kept = new ArrayList();
        Iterator it2 = syms.iterator();
        while (true) {
            if (!it2.hasNext()) {
                obj = null;
                break;
            }
            obj = it2.next();
            String it3 = (String) obj;
            // symbols of five or more characters ending in X are left out
            if (it3.length() < 5 || !it3.endsWith("X")) {
                kept.add(obj);
            }
        }
        // When no symbols are left, an empty array is returned without any request.
        if (kept.isEmpty()) {
            return new JSONArray();
        }
        // Builds a one-feed category whose RSS URL ends with the kept symbols, each run through
        // ByteEncoding(2) and joined with commas; a limit of -1 means nothing is truncated, so the
        // ellipsis is never appended.
        JSONArray feeds = new JSONArray().put(new JSONObject().put("name", "Yahoo Finance").put("rss", "https://feeds.finance.yahoo.com/rss/2.0/headline?region=US&lang=en-US&s=" + CollectionsKt.joinToString(kept, ",", "", "", -1, "...", new ByteEncoding(2))));
        Intrinsics.checkNotNullExpressionValue(feeds, "put(...)");
        // fetchCategoryItems receives the category together with 10, and its result is returned
        // unchanged.
        return FeedUtils.fetchCategoryItems(new JSONObject().put("feeds", feeds), 10);
    }

    public static void refreshList(Context context, String id) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        JSONObject optJSONObject;
        JSONArray optJSONArray;
        JSONObject optJSONObject2;
        JSONArray optJSONArray2;
        Intrinsics.checkNotNullParameter(id, "id");
        ListKind findKind = findKind(id);
        String url = findKind.url;
        // Only the watchlist has a null URL, so refreshing it does nothing.
        if (url == null) {
            return;
        }
        // The list URL is UTF-8 percent-encoded into the proxy's url parameter; a response that is
        // not a JSON object throws JSONException.
        optJSONObject = new JSONObject(FeedUtils.fetchUrl("https://feeds.example/v1/rss/raw?url=" + URLEncoder.encode(url, "UTF-8"))).optJSONObject("finance");
        // Expects finance.result[0].quotes; if any step is missing, the method returns and the
        // cache is left untouched.
        if (optJSONObject == null || (optJSONArray = optJSONObject.optJSONArray("result")) == null || (optJSONObject2 = optJSONArray.optJSONObject(0)) == null || (optJSONArray2 = optJSONObject2.optJSONArray("quotes")) == null) {
            return;
        }
        LinkedHashMap names = new LinkedHashMap();
        // Only the first ten quotes are read.
        int min = Math.min(optJSONArray2.length(), 10);
        for (int i = 0; i < min; i++) {
            JSONObject quote = optJSONArray2.getJSONObject(i);
            String optString = quote.optString("symbol");
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            // Keeps the text after the last colon, trimmed and upper-cased with Locale.ROOT so
            // casing does not depend on the device locale; for example, "nasdaq: aapl" becomes
            // "AAPL".
            String upperCase = StringsKt.trim((CharSequence) StringsKt.substringAfterLast(optString, ":", optString)).toString().toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            // Blank symbols are dropped, and a repeated symbol keeps its first position but takes
            // the later shortName.
            if (upperCase.length() > 0) {
                names.put(upperCase, quote.optString("shortName"));
            }
        }
        JSONArray fetchStockQuotes = FeedUtils.fetchStockQuotes(new JSONArray(names.keySet()));
        int length = fetchStockQuotes.length();
        for (int i2 = 0; i2 < length; i2++) {
            JSONObject quote = fetchStockQuotes.getJSONObject(i2);
            // Names are matched by the sym each returned quote carries; a quote with no match gets
            // an empty name instead of none.
            String name = (String) names.get(quote.optString("sym"));
            if (name == null) {
                name = "";
            }
            quote.put("name", name);
        }
        // The id and enriched quotes go to FeedStore.updateCache inside an ActionRunnable; nothing
        // reaches it if an earlier step returned or threw.
        FeedStore.instance.updateCache(context, new ActionRunnable(id, fetchStockQuotes));
    }

    /**
     * The watchlist reads the top-level quotes array; other ids return null, not an empty array,
     * when the lists object, the entry or its items array is missing.
     */
    public static JSONArray getCachedItems(Context c, String id) throws JSONException {
        Intrinsics.checkNotNullParameter(c, "c");
        if (id.equals("watch")) {
            String cache = c.getSharedPreferences("hn", 0).getString("cache", "{}");
            Intrinsics.checkNotNull(cache);
            return new JSONObject(cache).optJSONArray("quotes");
        }
        String cache = c.getSharedPreferences("hn", 0).getString("cache", "{}");
        Intrinsics.checkNotNull(cache);
        JSONObject optJSONObject = new JSONObject(cache).optJSONObject("lists");
        if (optJSONObject == null) {
            return null;
        }
        JSONObject optJSONObject2 = optJSONObject.optJSONObject(id);
        if (optJSONObject2 == null) {
            return null;
        }
        return optJSONObject2.optJSONArray("items");
    }

    public static void saveKind(Context c, String kind, String key) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(kind, "id");
        // The id is normalized through findKind, so an unknown kind is saved as watch; commit
        // writes synchronously, and its boolean result is ignored.
        c.getSharedPreferences("hn", 0).edit().putString(key, findKind(kind).id).commit();
    }

    public static ListKind loadKind(Context c, String key) {
        Intrinsics.checkNotNullParameter(c, "c");
        // When nothing is saved under key, the watchlist is returned.
        String string = c.getSharedPreferences("hn", 0).getString(key, "watch");
        Intrinsics.checkNotNull(string);
        return findKind(string);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the exception is thrown unchanged; the
        // declared return type lets callers write throw sneakyThrow(e), and the method never
        // actually returns.
        throw (T) thrown;
    }
}
