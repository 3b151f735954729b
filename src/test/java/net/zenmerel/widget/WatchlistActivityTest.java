/*
 * Drives the watchlist screen under Robolectric by typing queries, tapping results and the move
 * and remove controls, then checks both the shown texts and the symbols saved in the FeedStore
 * config. Saves can land after the tap, so saved lists are polled through waitSaved, and search
 * waits for the "Searching…" text to clear before any results are read.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.widget.FeedStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WatchlistActivityTest extends AppRun {
    /**
     * setup() takes the activity through create, start and resume, so its views exist before a
     * test touches them.
     */
    WatchlistActivity open() {
        return Robolectric.buildActivity(WatchlistActivity.class).setup().get();
    }


    /**
     * Callers read results only after this returns, because it blocks until "Searching…" can no
     * longer be found in the results.
     */
    void search(WatchlistActivity list, String query) throws InterruptedException {
        list.searchInput.setText(query);
        tap(root(list), "Search");
        waitFor(() -> search(list.resultsContainer, "Searching…") == null);
    }

    /**
     * Keeps the stored order, so list equality in callers checks the order too.
     */
    List<String> saved() throws Exception {
        List<String> symbols = new ArrayList<>();
        JSONArray stored = FeedStore.getConfig(context).getJSONArray("symbols");
        for (int i = 0; i < stored.length(); i++) symbols.add(stored.getString(i));
        return symbols;
    }

    /**
     * A read error counts as "not yet". The final assert makes a mismatch still left after waiting
     * fail with both lists shown.
     */
    void waitSaved(List<String> expected) throws Exception {
        waitFor(() -> {
            try {
                return saved().equals(expected);
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(expected, saved());
    }

    /**
     * Content descriptions match by contained text, ignoring case. When nothing matches, get(0)
     * throws and fails the test.
     */
    static View described(WatchlistActivity list, String description) {
        ArrayList<View> found = new ArrayList<>();
        root(list).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void searchAddsMovesAndRemovesSymbolsSavingEachChange() throws Exception {
        store("config", jackson("AAPL"));
        WatchlistActivity list = open();
        assertTrue(texts(root(list)).contains("YOUR LIST · 1 OF 18"));
        search(list, "tes");
        // One row per match: symbol, then name · exchange, then the "+" add mark.
        assertEquals(List.of("TSLA", "Tesla, Inc. · NASDAQ", "+"), texts(list.resultsContainer));
        tap(list.resultsContainer, "TSLA");
        waitSaved(List.of("AAPL", "TSLA"));
        assertEquals("", list.searchInput.getText().toString());
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
        // Saving the new symbol keeps the other config fields, such as place.
        assertEquals("Jackson, MI", FeedStore.getConfig(context).getString("place"));

        // TSLA is already listed, so tapping it again must not add a duplicate.
        search(list, "TSLA");
        tap(list.resultsContainer, "TSLA");
        assertEquals(List.of("AAPL", "TSLA"), list.symbols);

        described(list, "Move up TSLA").performClick();
        waitSaved(List.of("TSLA", "AAPL"));
        // TSLA is now first and AAPL last, so neither move has anything to do and the order stays.
        described(list, "Move up TSLA").performClick();
        described(list, "Move down AAPL").performClick();
        assertEquals(List.of("TSLA", "AAPL"), list.symbols);
        described(list, "Remove TSLA").performClick();
        waitSaved(List.of("AAPL"));
        assertTrue(texts(root(list)).contains("YOUR LIST · 1 OF 18"));
    }

    @Test
    public void fullListNoMatchAndFailedSearchEachSaySo() throws Exception {
        JSONArray many = new JSONArray();
        // S0 to S17 fill the list to its limit of 18.
        for (int i = 0; i < 18; i++) many.put("S" + i);
        store("config", jackson().put("symbols", many));
        WatchlistActivity list = open();
        search(list, "apple");
        tap(list.resultsContainer, "AAPL");
        assertTrue(texts(list.resultsContainer).contains("The list is full (18). Remove one first."));
        search(list, "zzz");
        assertEquals(List.of("Nothing found for “zzz”."), texts(list.resultsContainer));
        // With the server stopped, the search request fails, and a connection message replaces the
        // results.
        server.stop();
        search(list, "apple");
        assertEquals(List.of("Couldn't search just now. Check your connection."), texts(list.resultsContainer));
    }
}
