/*
 * Keeps the widget's config and fetched data in the "hn" preferences and runs refreshes. The
 * config JSON is reparsed on every read, and the selected category is stored separately as an
 * index that readers clamp into range. Fetched data lives in one JSON cache string, changed
 * through the synchronized updateCache so read-modify-write cycles on the shared instance do not
 * interleave. A refresh fetches the current category, then on full runs weather, quotes and
 * markets, redraws widgets, and finally tops up stale neighbouring categories.
 */
package app.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.RefreshJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.ActionRunnable;

public final class FeedStore {
  public static final FeedStore instance = new FeedStore();

  /**
   * Parses the stored string again on every call, and gives an empty object when nothing is
   * cached.
   */
  public static JSONObject getCache(Context context) throws JSONException {
    String json = context.getSharedPreferences("hn", 0).getString("cache", "{}");
    return new JSONObject(json);
  }

  /**
   * The lock is held across the read, the callback's in-place change and the synchronous commit,
   * so two updates through this method cannot overwrite each other's changes. A parse failure
   * stops before anything is written.
   */
  public synchronized void updateCache(Context context, Function1 apply) throws JSONException {
    JSONObject cache = getCache(context);
    apply.invoke(cache);
    context.getSharedPreferences("hn", 0).edit().putString("cache", cache.toString()).commit();
  }

  public static JSONObject getConfig(Context context) {
    try {
      String config;
      // The built-in default has two categories, no symbols, and no "cat" or "tempUnit" key.
      String stored = context.getSharedPreferences("hn", 0).getString("config", null);
      if (stored == null) {
        config = "{\"place\":\"\",\"symbols\":[],\"cats\":[\n      {\"id\":\"national\",\"label\":\"NATIONAL\",\"feeds\":[\n        {\"name\":\"NPR\",\"rss\":\"https://feeds.npr.org/1001/rss.xml\"},\n        {\"name\":\"CBS News\",\"rss\":\"https://www.cbsnews.com/latest/rss/main\"}]},\n      {\"id\":\"international\",\"label\":\"INTERNATIONAL\",\"feeds\":[\n        {\"name\":\"DW\",\"rss\":\"https://rss.dw.com/rdf/rss-en-all\"},\n        {\"name\":\"The Guardian\",\"rss\":\"https://www.theguardian.com/world/rss\"}]}]}";
      } else {
        config = stored;
      }
      return new JSONObject(config);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static boolean getFlag(Context context, String key) {
    return context.getSharedPreferences("hn", 0).getBoolean(key, false);
  }

  public static String getTickerShows(Context context) {
    return context.getSharedPreferences("hn", 0).getString("tickerShows", "news");
  }

  public static ArrayList<JSONObject> getCategories(Context context) {
    try {
      JSONArray all = getConfig(context).getJSONArray("cats");
      int length = all.length();
      ArrayList<JSONObject> destination = new ArrayList<>();
      for (int it = 0; it < length; it++) {
        destination.add(all.getJSONObject(it));
      }
      return destination;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * A newer config may hold fewer categories, so the stored index is clamped: a stored 7 with
   * three categories gives 2, and a negative value gives 0. An empty list has no valid index and
   * throws.
   */
  public static int getCategoryIndex(Context context) {
    int stored = context.getSharedPreferences("hn", 0).getInt("cat", 0);
    int last = getCategories(context).size() - 1;
    if (last < 0) {
      throw new IllegalArgumentException("No category to select.");
    }
    return Math.max(0, Math.min(stored, last));
  }

  public static JSONObject getCurrentCategory(Context context) {
    JSONObject it = getCategories(context).get(getCategoryIndex(context));
    return it;
  }

  public static JSONObject getNewsEntry(Context context, String catId) throws JSONException {
    JSONObject optJSONObject = getCache(context).optJSONObject("news");
    if (optJSONObject != null) {
      return optJSONObject.optJSONObject(catId);
    }
    return null;
  }

  /**
   * Stale means older than 1200000 ms, which is 20 minutes. A missing entry, or one without "at",
   * reads as time 0 and is therefore always stale.
   */
  public static boolean isStale(Context context, String catId) {
    try {
      long now = System.currentTimeMillis();
      long at;
      JSONObject e = getNewsEntry(context, catId);
      if (e == null) {
        at = 0;
      } else {
        at = e.optLong("at");
      }
      return now - at > 1200000;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The config's "cat" holds an id, while the preference "cat" holds the index found for it, or 0
   * if the id is absent or unknown. The cache is dropped so that items from replaced feeds are not
   * shown. copiedAt is recorded unless the source is "app", and all of this goes out in one
   * commit.
   */
  public static void saveConfig(Context context, JSONObject config) {
    try {
      JSONArray cats = config.getJSONArray("cats");
      int length = cats.length();
      // Position of the category named by "cat", or the first one.
      Integer found = null;
      for (int i = 0; i < length; i++) {
        if (cats.getJSONObject(i).optString("id").equals(config.optString("cat"))) {
          found = i;
          break;
        }
      }
      int index = found != null ? found : 0;
      SharedPreferences.Editor putInt = context.getSharedPreferences("hn", 0).edit().putString("config", config.toString()).remove("cache").putInt("cat", index);
      if (!config.optString("source").equals("app")) {
        putInt.putLong("copiedAt", System.currentTimeMillis());
      }
      putInt.commit();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Keeps the cache and carries the current selection over by id, so the id must be read before
   * the commit. If "local" was at index 2 and is at 0 in the new config, the stored index becomes
   * 0. An id that no longer exists gives 0.
   */
  public static void saveCategory(Context context, JSONObject config) {
    try {
      String currentId = getCurrentCategory(context).optString("id");
      JSONArray cats = config.getJSONArray("cats");
      int length = cats.length();
      // Keeps the currently shown category selected in the new config.
      Integer found = null;
      for (int i = 0; i < length; i++) {
        if (cats.getJSONObject(i).optString("id").equals(currentId)) {
          found = i;
          break;
        }
      }
      int index = found != null ? found : 0;
      context.getSharedPreferences("hn", 0).edit().putString("config", config.toString()).putInt("cat", index).commit();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns the current category first, then its neighbours alternating forward and backward with
   * wraparound; the set drops any position reached from both sides. With five categories, current
   * 0 and a large extra, the order is 0, 1, 4, 2, 3. With four categories and current 1 it is 1,
   * 2, 0, 3. An extra of 0 gives only the current category.
   */
  public static ArrayList<JSONObject> pickFeeds(Context context, int extra) {
    ArrayList<JSONObject> categories = getCategories(context);
    int current = getCategoryIndex(context);
    int idx = 1;
    LinkedHashSet<Integer> linkedHashSet = new LinkedHashSet<>();
    linkedHashSet.add(current);
    // Adds up to "extra" neighbours on each side of the current category.
    int count = Math.min(extra, categories.size() / 2);
    if (1 <= count) {
      while (true) {
        linkedHashSet.add((current + idx) % categories.size());
        // Adding the size first keeps the remainder non-negative, since current - idx can drop
        // below zero and Java's % keeps the sign.
        linkedHashSet.add((categories.size() + (current - idx)) % categories.size());
        if (idx == count) {
          break;
        }
        idx++;
      }
    }
    ArrayList<JSONObject> destination = new ArrayList<>(linkedHashSet.size());
    for (Integer i : linkedHashSet) {
      destination.add(categories.get(i));
    }
    return destination;
  }

  /**
   * Job id 3 is the market refresh, 1 the full refresh and 2 the partial one. Scheduling an id
   * that is already pending replaces that job, so repeats of one kind collapse while the kinds
   * stay separate. Network type 1 needs any connection.
   */
  public static void scheduleRefresh(Context context, boolean full, boolean markets) {
    PersistableBundle bundle = new PersistableBundle();
    bundle.putInt("full", full ? 1 : 0);
    bundle.putInt("markets", markets ? 1 : 0);
    JobInfo info = new JobInfo.Builder(markets ? 3 : full ? 1 : 2, new ComponentName(context, RefreshJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(bundle).build();
    context.getSystemService(JobScheduler.class).schedule(info);
  }

  /**
   * Only the bit with value 2 is read: flags 6 (binary 110) ask for a full refresh, while flags 4
   * ask for a partial one. Markets are never requested from here.
   */
  public static void scheduleRefreshFlags(Context context, int flags) {
    scheduleRefresh(context, (flags & 2) != 0, false);
  }

  /**
   * A full run always refetches the current category; otherwise it is fetched only when stale.
   * Widgets are redrawn after the current category and before the neighbours, so the visible one
   * updates without waiting for the rest.
   */
  public static final void refresh(Context c, boolean full) {
    try {
      if (full) {
        try {
          RefreshJob.schedule(c);
        } catch (Throwable th) {
        }
      }
      FeedStore store = instance;
      JSONObject cfg = getConfig(c);
      long now = System.currentTimeMillis();
      JSONObject currentCategory = getCurrentCategory(c);
      if (full) {
        fetchNews(c, currentCategory);
      } else {
        String optString = currentCategory.optString("id");
        if (isStale(c, optString)) {
          fetchNews(c, currentCategory);
        }
      }
      if (full) {
        // Each source is fetched separately, so one failure leaves only that value null. All three
        // values go into a single cache update.
        JSONObject forecast;
        try {
          forecast = FeedUtils.fetchForecast(cfg);
        } catch (Throwable th) {
          forecast = null;
        }
        JSONArray quotes;
        try {
          JSONArray array = cfg.getJSONArray("symbols");
          quotes = FeedUtils.fetchStockQuotes(array);
        } catch (Throwable th) {
          quotes = null;
        }
        String alert;
        try {
          alert = FeedUtils.fetchAlert(cfg);
        } catch (Throwable th) {
          alert = null;
        }
        store.updateCache(c, new CacheUpdater(alert, forecast, quotes, now));
        refreshMarkets(c, true);
        // The refresh a tap announced is done, so its status line gives way to the update time.
        c.getSharedPreferences("hn", 0).edit().remove("status").commit();
      }
      WidgetUpdater.updateAllWidgets(c);
      // Checks for a newer app version at most once a day.
      if (full && now - c.getSharedPreferences("hn", 0).getLong("latestAt", 0L) > 86400000L) {
        try {
          String string = FeedUtils.fetchUrl("https://app-updates.example/assets/widget-app/version.json");
          JSONObject version = new JSONObject(string);
          long versionCode = version.getLong("versionCode");
          String versionName = version.optString("versionName");
          // latestAt is written only after a successful fetch and parse, so a failed check is
          // retried on the next full run.
          c.getSharedPreferences("hn", 0).edit().putLong("latestCode", versionCode).putString("latestName", versionName).putLong("latestAt", System.currentTimeMillis()).commit();
        } catch (Throwable th) {
        }
      }
      boolean metered = c.getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
      // Data saver limits the fetch to the current category, and a metered network to one
      // neighbour on each side. Otherwise every category is considered.
      int extra = c.getSharedPreferences("hn", 0).getBoolean("saveData", false) ? 0 : metered ? 1 : Integer.MAX_VALUE;
      ArrayList<JSONObject> pickFeeds = pickFeeds(c, extra);
      // All picked categories except the current one, which was handled above.
      int size = pickFeeds.size() - 1;
      List<JSONObject> listOf;
      if (size <= 0) {
        listOf = Collections.emptyList();
      } else if (size == 1) {
        if (pickFeeds.isEmpty()) {
          throw new NoSuchElementException("List is empty.");
        }
        listOf = Collections.singletonList(pickFeeds.get(pickFeeds.size() - 1));
      } else {
        ArrayList<JSONObject> arrayList = new ArrayList<>(size);
        int count = pickFeeds.size();
        for (int index = 1; index < count; index++) {
          arrayList.add(pickFeeds.get(index));
        }
        listOf = arrayList;
      }
      // index counts positions among the neighbours. Positions 0 and 1 are the nearest forward and
      // backward ones from pickFeeds, and they are refetched after 1200000 ms (20 minutes) instead
      // of 10800000 ms (3 hours).
      int index = 0;
      for (JSONObject feedObj : listOf) {
        int nextIndex = index + 1;
        long now2 = System.currentTimeMillis();
        String id = feedObj.optString("id");
        JSONObject entry = getNewsEntry(c, id);
        // The two nearest neighbours are refreshed more often than the rest.
        if (now2 - (entry != null ? entry.optLong("at") : 0L) > (index < 2 ? 1200000L : 10800000L)) {
          fetchNews(c, feedObj);
        }
        index = nextIndex;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The market list is always handled. The ticker list is handled only when the ticker is on and
   * shows something other than news, and the set gives a single pass when both name the same list.
   * requestData true refreshes regardless of age. A failing list does not stop the others, and
   * widgets are always redrawn at the end.
   */
  public static void refreshMarkets(Context c, boolean requestData) {
    LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
    linkedHashSet.add(QuoteLists.loadKind(c, "marketList").id);
    boolean showTicker = false;
    if (c.getSharedPreferences("hn", 0).getBoolean("ticker", false)) {
      String tickerShows = c.getSharedPreferences("hn", 0).getString("tickerShows", "news");
      if (!tickerShows.equals("news")) {
        showTicker = true;
      }
    }
    if (showTicker) {
      linkedHashSet.add(QuoteLists.loadKind(c, "tickerList").id);
    }
    for (String listId : linkedHashSet) {
      if (!requestData && !QuoteLists.isStale(c, listId)) {
        continue;
      }
      try {
        QuoteLists.refreshList(c, listId);
      } catch (Throwable th) {
      }
    }
    if (showTicker) {
      FeedStore feedStore = instance;
      if (getTickerShows(c).equals("marketnews")) {
        try {
          JSONArray jSONArray = QuoteLists.buildFeedFromQuotes(c, QuoteLists.loadKind(c, "tickerList").id);
          if (jSONArray.length() > 0) {
            feedStore.updateCache(c, new TickerNewsCallback(jSONArray, 0));
          }
        } catch (Throwable th) {
        }
      }
    }
    WidgetUpdater.updateAllWidgets(c);
  }

  /**
   * cfg is a single category object. A failed or empty fetch returns without touching the cache,
   * so the old items and their "at" time stay, and the category remains due on later runs.
   */
  public static final void fetchNews(Context c, JSONObject cfg) throws JSONException {
    JSONArray items;
    try {
      items = FeedUtils.fetchCategoryItems(cfg, 4);
    } catch (Throwable th) {
      items = null;
    }
    if (items == null || items.length() == 0) {
      return;
    }
    instance.updateCache(c, new ActionRunnable(cfg, items, 8));
  }

  public static JSONObject sanitizeConfig(JSONObject obj) {
    try {
      JSONArray cats = new JSONArray();
      JSONArray optJSONArray = obj.optJSONArray("cats");
      if (optJSONArray != null) {
        int count = Math.min(optJSONArray.length(), 40);
        for (int idx = 0; idx < count; idx++) {
          JSONObject category = optJSONArray.optJSONObject(idx);
          if (category != null) {
            JSONArray feeds = new JSONArray();
            JSONArray optJSONArray2 = category.optJSONArray("feeds");
            if (optJSONArray2 != null) {
              int feedCount = Math.min(optJSONArray2.length(), 8);
              for (int i = 0; i < feedCount; i++) {
                JSONObject optJSONObject = optJSONArray2.optJSONObject(i);
                if (optJSONObject != null) {
                  String optString = optJSONObject.optString("rss");
                  if (optString.startsWith("https://") && optString.length() < 500) {
                    feeds.put(new JSONObject().put("name", trimField(optJSONObject, "name")).put("rss", optString));
                  }
                }
              }
              if (feeds.length() > 0 && trimField(category, "id").length() > 0) {
                cats.put(new JSONObject().put("id", trimField(category, "id")).put("label", trimField(category, "label")).put("feeds", feeds));
              }
            }
          }
        }
        if (cats.length() != 0) {
          JSONArray symbols = new JSONArray();
          JSONArray jSONArray = obj.optJSONArray("symbols");
          if (jSONArray == null) {
            jSONArray = new JSONArray();
          }
          // Only the first 20 entries are checked, not the first 20 valid ones. Each must be 1 to
          // 12 allowed characters and is uppercased with the root locale, so "brk.b" becomes
          // "BRK.B" whatever the device language.
          int symbolCount = Math.min(jSONArray.length(), 20);
          for (int i = 0; i < symbolCount; i++) {
            String symbol = jSONArray.optString(i);
            Pattern pattern = Pattern.compile("[A-Za-z0-9.^=-]{1,12}");
            if (pattern.matcher(symbol).matches()) {
              symbols.put(symbol.toUpperCase(Locale.ROOT));
            }
          }
          JSONObject jSONObject = new JSONObject().put("cats", cats).put("symbols", symbols);
          String optString2 = obj.optString("source");
          if (!optString2.equals("app") && !optString2.equals("follow")) {
            optString2 = null;
          }
          // Any tempUnit other than exactly "celsius" becomes "fahrenheit".
          JSONObject put = jSONObject.put("source", optString2 == null ? "site" : optString2).put("place", trimField(obj, "place")).put("cat", trimField(obj, "cat")).put("tempUnit", !obj.optString("tempUnit").equals("celsius") ? "fahrenheit" : "celsius");
          // optDouble gives NaN for a missing or non-numeric value, and NaN fails every
          // comparison. So the coordinates are kept only when both are present and in range; a lat
          // of 95 drops both.
          double lat = obj.optDouble("lat");
          double lon = obj.optDouble("lon");
          if (-90.0 <= lat && lat <= 90.0 && -180.0 <= lon && lon <= 180.0) {
            put.put("lat", lat).put("lon", lon);
          }
          return put;
        }
      }
      return null;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Keeps at most the first 80 characters: a 100-character label keeps characters 0 to 79, and a
   * missing key gives an empty string.
   */
  public static final String trimField(JSONObject obj, String key) {
    String it = obj.optString(key);
    int length = it.length();
    String substring = it.substring(0, 80 <= length ? 80 : length);
    return substring;
  }

  // Rethrows checked exceptions such as JSONException without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable propagates unchanged. The return
    // type only lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
