/*
 * Lets the user edit the watchlist: the symbols in the saved config under prefs "hn" key "config",
 * with move up, move down, remove, and a search for new ones. onCreate copies the stored symbols
 * into the symbols list, then builds the page through layoutHelper: a header, a search card whose
 * field is wired to WatchlistSearchTask, an empty resultsContainer that ResultPoster later fills,
 * the heading, the list card and a note. refreshList redraws the heading and one row per symbol
 * from the symbols list alone. Each row's buttons carry a WatchlistItemAction holding that row's
 * index. reload redraws, then passes a new WatchlistSearchTask to a BackgroundTask and calls start().
 */
package net.zenmerel.widget;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.widget.ClickRouter;
import app.widget.SetupBaseActivity;
import app.widget.ViewFactory;
import app.widget.WatchlistItemAction;
import app.widget.WatchlistSearchTask;

// Edit the widget's watchlist from the phone: the current list with remove,
// reorder and search-to-add.
public final class WatchlistActivity extends SetupBaseActivity {
    /**
     * Ordered symbol strings: row order and the indices handed to WatchlistItemAction both follow
     * this list, so it must be redrawn after any change to it.
     */
    public final ArrayList symbols = new ArrayList();
    /**
     * Only shown in the heading as the limit, so three symbols read "YOUR LIST · 3 OF 18".
     */
    public final int maxSymbols = 18;
    public EditText searchInput;
    public LinearLayout resultsContainer;
    public TextView heading;
    public LinearLayout listContainer;
    public ViewFactory layoutHelper;

    /**
     * Builds one tappable glyph with a 44dp minimum width and height. The accessibility text joins
     * the description and the symbol, so "Remove" on TSLA reads "Remove TSLA". It reads
     * activity.layoutHelper, so it must not be called before onCreate has set it.
     */
    public static final void addIconButton(LinearLayout layout, final WatchlistActivity activity, final String symbol, String label, final String contentDesc, int colorRes, final Function0 callback) {
        TextView btn = new TextView(activity);
        btn.setText(label); btn.setTextSize(18); btn.setGravity(Gravity.CENTER);
        btn.setTextColor(activity.getColor(colorRes));
        btn.setContentDescription(contentDesc + " " + symbol);
        btn.setMinWidth(activity.layoutHelper.dp(44));
        btn.setMinHeight(activity.layoutHelper.dp(44));
        btn.setClickable(true);
        btn.setOnClickListener(new ClickRouter(3, callback));
        layout.addView(btn);
    }

    public final void refreshList() {
        this.heading.setText("YOUR LIST · " + this.symbols.size() + " OF " + this.maxSymbols);
        LinearLayout list = this.listContainer;
        // Clears the old rows first, so each call rebuilds the list instead of appending to it.
        list.removeAllViews();
        // With no symbols only the empty notice is added, and the loop below adds no rows.
        if (this.symbols.isEmpty()) {
            ViewFactory.addBodyText(this.layoutHelper, "Empty: the widget shows no watchlist.", list, 12);
        }
        Iterable symbolsList = this.symbols;
        int index = 0;
        for (Object item : symbolsList) {
            int i = index + 1;
            // The index only goes negative if the count overflows int; in that case CollectionsKt.throwIndexOverflow() runs
            // and a null is thrown, which raises a NullPointerException.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String symbol = (String) item;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(this.layoutHelper.dp(52));
            TextView nameView = new TextView(this);
            nameView.setText(symbol);
            nameView.setTextSize(16);
            nameView.setTextColor(getColor(R.color.text));
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            // Zero width with weight 1 lets the name take all space left over, pushing the three
            // buttons to the row's end.
            row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            WatchlistActivity actionTarget = this;
            // Each action stores the index the row had at build time. A change to symbols that is
            // not followed by refreshList leaves buttons pointing at the wrong entry.
            addIconButton(row, actionTarget, symbol, "↑", "Move up", R.color.muted, new WatchlistItemAction(index, actionTarget, 0));
            addIconButton(row, actionTarget, symbol, "↓", "Move down", R.color.muted, new WatchlistItemAction(index, actionTarget, 1));
            // Remove uses the two-argument constructor, unlike the mode-carrying form above.
            addIconButton(row, actionTarget, symbol, "✕", "Remove", R.color.down, new WatchlistItemAction(actionTarget, index));
            list.addView(row);
            index = i;
        }
    }

    public final void reload() {
        refreshList();
        new tasks.BackgroundTask(new WatchlistSearchTask(this)).start();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            // Without a saved config, the built-in default is parsed; its "symbols" array is
            // empty, so the first run shows the empty notice.
            String saved = getSharedPreferences("hn", 0).getString("config", null);
            JSONObject config = new JSONObject(saved != null ? saved : "{\"place\":\"\",\"symbols\":[],\"cats\":[\n      {\"id\":\"national\",\"label\":\"NATIONAL\",\"feeds\":[\n        {\"name\":\"NPR\",\"rss\":\"https://feeds.npr.org/1001/rss.xml\"},\n        {\"name\":\"CBS News\",\"rss\":\"https://www.cbsnews.com/latest/rss/main\"}]},\n      {\"id\":\"international\",\"label\":\"INTERNATIONAL\",\"feeds\":[\n        {\"name\":\"DW\",\"rss\":\"https://rss.dw.com/rdf/rss-en-all\"},\n        {\"name\":\"The Guardian\",\"rss\":\"https://www.theguardian.com/world/rss\"}]}]}");
            JSONArray existing = config.getJSONArray("symbols");
            // Copies each string of the saved "symbols" array into symbols, keeping stored order.
            kotlin.ranges.IntRange indices = RangesKt.until(0, existing.length());
            ArrayList list = this.symbols;
            Iterator iterator = indices.iterator();
            while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                list.add(existing.getString(((kotlin.collections.IntIterator) iterator).nextInt()));
            }
            // Must exist before any view is built and before refreshList, which reads
            // layoutHelper, heading and listContainer.
            this.layoutHelper = new ViewFactory(this);
            ViewFactory headerFactory = this.layoutHelper;
            String title = "Watchlist";
            headerFactory.addHeader(title, true);
            ViewFactory cardFactory = this.layoutHelper;
            LinearLayout addCard = cardFactory.addCard(cardFactory.rootLayout);
            ViewFactory fieldFactory = this.layoutHelper;
            this.searchInput = ViewFactory.addTextField(fieldFactory, "Add a stock, fund or coin, e.g. Tesla", "Search", addCard, new WatchlistSearchTask(this));
            ViewFactory resultsFactory = this.layoutHelper;
            LinearLayout linearLayout = new LinearLayout(resultsFactory.activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            addCard.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.resultsContainer = linearLayout;
            ViewFactory headingFactory = this.layoutHelper;
            // Starts blank; refreshList supplies its text.
            this.heading = headingFactory.addSectionHeader("");
            ViewFactory listFactory = this.layoutHelper;
            this.listContainer = listFactory.addCard(listFactory.rootLayout);
            ViewFactory noteFactory = this.layoutHelper;
            String note = "Changes save as you make them. Smaller widgets show the first ones.";
            ViewFactory.addBodyText(noteFactory, note, null, 14);
            refreshList();
            // Shown only after every view, including the list rows, is in place.
            this.layoutHelper.show();
        } catch (Throwable error) {
            // JSON errors, such as a stored config with no "symbols" array, leave onCreate
            // unchecked through sneakyThrow.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
