/*
 * Does the slow half of the watchlist search and the add step. In mode 0 it queries NewsSources,
 * then posts the outcome back to the activity's UI thread through ResultPoster in mode 3. In any other
 * mode it appends the symbol to the activity's list when it is new and there is room, then reloads
 * and clears the results and the input box.
 */
package app.widget;

import java.util.ArrayList;
import java.util.List;

import net.zenmerel.widget.WatchlistActivity;

// Runs a symbol search off the UI thread, or adds a symbol to the watchlist.
public final class WatchlistAddTask implements kotlin.jvm.functions.Function0 {

    public final int mode;
    public final WatchlistActivity activity;
    public final String symbol;

    public WatchlistAddTask(WatchlistActivity watchlistActivity, String str, int mode) {
        this.mode = mode;
        this.activity = watchlistActivity;
        this.symbol = str;
    }


    @Override
    public final Object invoke() {
        WatchlistActivity activity = this.activity;
        String symbol = this.symbol;
        switch (this.mode) {
            case 0: {
                List results;
                try {
                    results = NewsSources.searchSymbols(symbol);
                } catch (Throwable e) {
                    // A failed search is passed on as null results rather than thrown, so the UI
                    // update still runs.
                    results = null;
                }
                activity.runOnUiThread(new ResultPoster(activity, results, symbol, 3));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ArrayList symbols = activity.symbols;
                // A symbol already on the list is ignored without any message.
                if (!symbols.contains(symbol)) {
                    int size = symbols.size();
                    int max = activity.maxSymbols;
                    // With maxSymbols 10 and 10 symbols, the add is refused and "The list is full
                    // (10). Remove one first." is shown below the results.
                    if (size >= max) {
                        String message = "The list is full (" + max + "). Remove one first.";
                        ViewFactory.addBodyText(activity.layoutHelper, message, activity.resultsContainer, 12);
                    } else {
                        symbols.add(symbol);
                        activity.reload();
                        activity.resultsContainer.removeAllViews();
                        activity.searchInput.setText("");
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
