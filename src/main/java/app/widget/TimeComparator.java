/*
 * Comparator for JSON items that reads each item's "t" with getLong, so an item lacking it or
 * holding a non-number makes the sort throw.
 */
package app.widget;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// Orders JSON items by their "t" timestamp, newest first; both modes sort the same way.
public final class TimeComparator implements Comparator {


    public final int order;

    public TimeComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object a, Object b) {
        try {
            switch (order) {
                case 0:
                    Long t0a = (Long) ((JSONObject) b).getLong("t");
                    Long t0b = (Long) ((JSONObject) a).getLong("t");
                    // b is compared with a, which reverses the natural order: a.t = 5 and b.t = 9
                    // give 9 compareTo 5, which is positive, so a sorts after b.
                    return t0a == t0b ? 0 : t0a.compareTo(t0b);
                default:
                    Long t1a = (Long) ((JSONObject) b).getLong("t");
                    Long t1b = (Long) ((JSONObject) a).getLong("t");
                    return t1a == t1b ? 0 : t1a.compareTo(t1b);
            }
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, since compare cannot declare it.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
