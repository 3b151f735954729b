/*
 * Work unit for loading one feed: it reads entry index of items, fetches that entry's rss address
 * through a proxy, and adds what FeedUtils.findItems parses, given the feed name and limit, to
 * the shared out list.
 */
package app.widget;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches and parses one feed from the list; failures are skipped.
public final class RssFetchTask implements kotlin.jvm.functions.Function0 {
    public final JSONArray items;
    public final int index;
    public final List out;
    public final int limit;

    public RssFetchTask(JSONArray jSONArray, int i, List list, int limit) {
        this.items = jSONArray;
        this.index = i;
        this.out = list;
        this.limit = limit;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject feed = this.items.getJSONObject(this.index);
            String feedUrl = feed.getString("rss");
            // The feed address is URL-encoded so it travels as one query parameter.
            String body = FeedUtils.fetchUrl("https://rssproxy.example/v1/rss/raw?url=" + URLEncoder.encode(feedUrl, "UTF-8"));
            String name = feed.optString("name");
            this.out.addAll(FeedUtils.findItems(body, name, this.limit));
        } catch (Exception unused) {
        }
        return kotlin.Unit.INSTANCE;
    }
}
