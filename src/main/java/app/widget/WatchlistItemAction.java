/*
 * Applies one edit to the activity's symbol list, chosen by mode: 0 moves the row at position up,
 * 1 moves it down, any other value removes it. Each change that happens is followed by reload() on
 * the activity.
 */
package app.widget;

import java.util.ArrayList;

import net.zenmerel.widget.WatchlistActivity;

// Moves a watchlist row up or down, or removes it.
public final class WatchlistItemAction implements kotlin.jvm.functions.Function0 {

    public final WatchlistActivity activity;

    public final int mode;
    public final int position;

    /**
     * Arguments run position, activity, mode; the two-argument constructor always builds a removal
     * with mode 2.
     */
    public WatchlistItemAction(int i, WatchlistActivity watchlistActivity, int i2) {
        this.mode = i2;
        this.position = i;
        this.activity = watchlistActivity;
    }

    public WatchlistItemAction(WatchlistActivity watchlistActivity, int i) {
        this.mode = 2;
        this.activity = watchlistActivity;
        this.position = i;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                int i = this.position;
                WatchlistActivity watchlistActivity = this.activity;
                if (i > 0) {
                    ArrayList symbols = watchlistActivity.symbols;
                    // Remove, then reinsert one slot earlier: [A, B, C] with position 2 becomes
                    // [A, C, B]. The guard makes the top row a no-op.
                    symbols.add(i - 1, symbols.remove(i));
                    watchlistActivity.reload();
                }
                break;
            case 1:
                int i2 = this.position;
                WatchlistActivity watchlistActivity2 = this.activity;
                // The last row cannot move down, so the bound is size minus one.
                if (i2 < watchlistActivity2.symbols.size() - 1) {
                    ArrayList symbols2 = watchlistActivity2.symbols;
                    symbols2.add(i2 + 1, symbols2.remove(i2));
                    watchlistActivity2.reload();
                }
                break;
            default:
                // position must be a valid index here, or ArrayList throws.
                this.activity.symbols.remove(this.position);
                this.activity.reload();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
