/*
 * Runs one of two town-setup steps for TownActivity, chosen by the int passed as index. Step 0
 * builds a candidate config for a picked place and posts it to the UI thread. Any other value
 * saves the place. Both steps return Unit.INSTANCE.
 */
package app.widget;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import net.zenmerel.widget.TownActivity;

import org.json.JSONObject;

import kotlin.Unit;

public final class MarketLoadTask implements Function0 {
    public final int step;
    public final TownActivity activity;
    public final PlaceLabel place;

    public MarketLoadTask(TownActivity activity, PlaceLabel town, int index) {
        this.step = index;
        this.activity = activity;
        this.place = town;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        TownActivity townActivity = this.activity;
        switch (this.step) {
            case 0: {
                PlaceLabel place = this.place;
                JSONObject options;
                try {
                    JSONObject it = townActivity.loadConfig();
                    int length = it.getJSONArray("cats").length();
                    // The ids show whether the loaded config already has local and regional
                    // categories.
                    ArrayList<String> ids = new ArrayList<>();
                    for (int idx = 0; idx < length; idx++) {
                        ids.add(it.getJSONArray("cats").getJSONObject(idx).optString("id"));
                    }
                    PlaceLabel saved = NewsSources.parsePlace(it);
                    boolean noPlace = saved == null;
                    // A unit chosen before any config existed is kept in pendingUnit and applied
                    // here.
                    String tempUnit = townActivity.pendingUnit;
                    if (tempUnit != null) {
                        it.put("tempUnit", tempUnit);
                    }
                    // Without a saved place, local and regional sources are always added.
                    boolean hasLocal = noPlace || ids.contains("local");
                    boolean hasRegional = noPlace || ids.contains("regional");
                    options = FeedStore.sanitizeConfig(NewsSources.buildSources(it, place, hasLocal, hasRegional, null, 32));
                } catch (Throwable e) {
                    options = null;
                }
                townActivity.runOnUiThread(new ResultPoster(options, townActivity, place));
                return done;
            }
            default: {
                townActivity.savePlace(this.place);
                return done;
            }
        }
    }
}
