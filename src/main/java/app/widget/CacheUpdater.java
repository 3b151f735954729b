/*
 * Writes a refresh result into the received cache JSONObject. A null alertText, weather or quotes
 * leaves that key's earlier value in place, while updatedAt is written on every call. For example,
 * with only quotes fetched, the old "alert" and "weather" stay and just "quotes" and "updatedAt"
 * change.
 */
package app.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class CacheUpdater implements Function1 {
    public final String alertText;
    public final JSONObject weather;
    public final JSONArray quotes;
    public final long updatedAt;

    public CacheUpdater(String alertText, JSONObject weather, JSONArray quotes, long updatedAt) {
        this.alertText = alertText;
        this.weather = weather;
        this.quotes = quotes;
        this.updatedAt = updatedAt;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject cache = (JSONObject) obj;
            if (this.alertText != null) {
                cache.put("alert", this.alertText);
            }
            if (this.weather != null) {
                cache.put("weather", this.weather);
            }
            if (this.quotes != null) {
                cache.put("quotes", this.quotes);
            }
            // Written unconditionally, so the timestamp moves even when all three parts are null.
            cache.put("updatedAt", this.updatedAt);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
