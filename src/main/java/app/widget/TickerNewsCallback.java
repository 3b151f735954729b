/*
 * Function1 over one JSONArray of sources. Mode 0 writes the array into the received JSONObject as
 * "tickerNews". Any other mode treats the argument as an Integer index and returns that entry as a
 * string.
 */
package app.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class TickerNewsCallback implements Function1 {
    public final int mode;
    public final JSONArray sources;

    public TickerNewsCallback(JSONArray jsonArray, int i) {
        this.sources = jsonArray;
        this.mode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONArray array = this.sources;
            switch (this.mode) {
                case 0: {
                    JSONObject object = (JSONObject) obj;
                    object.put("tickerNews", array);
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    int index = ((Integer) obj).intValue();
                    // An index outside 0 to length−1 makes getString throw JSONException, which
                    // sneakyThrow passes on unchecked.
                    String labelString = array.getString(index);
                    return labelString;
                }
            }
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
