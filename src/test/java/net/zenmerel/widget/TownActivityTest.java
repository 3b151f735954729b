/*
 * Tests the town picker, which finds a town from the device location or a text search. It saves
 * the town into the config, with news categories set by what the server has for that place, and
 * holds a chosen temperature unit until a town exists. locate fakes a last known network fix, taps
 * the location button, answers the permission request and waits until the screen finishes or shows
 * a failure. search types a query and waits until the suggestions no longer show the searching
 * line. catIds is also used by the news tests to read the saved category order.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import app.widget.FeedStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TownActivityTest extends AppRun {
    TownActivity open() {
        return Robolectric.buildActivity(TownActivity.class).setup().get();
    }


    /**
     * Returns each entry's id from the config's cats in stored order, so tests can compare both
     * membership and order.
     */
    static List<String> catIds(JSONObject config) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray cats = config.getJSONArray("cats");
        for (int i = 0; i < cats.length(); i++) ids.add(cats.getJSONObject(i).getString("id"));
        return ids;
    }

    void search(TownActivity town, String query) throws InterruptedException {
        findField(root(town)).setText(query);
        tap(root(town), "Find");
        waitFor(() -> search(town.suggestionsLayout, "Searching…") == null);
    }

    void locate(TownActivity town, double lat, double lon, int[] results) throws InterruptedException {
        // The fix is one minute old, inside the freshness limit, so it is used without waiting for
        // a new one.
        lastFix(lat, lon, 60000);
        tap(root(town), "Use my location");
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(town).getLastRequestedPermission().requestedPermissions[0]);
        // 0 is PERMISSION_GRANTED; the shadow grant also makes the activity's own permission check
        // pass, not just the callback's result array.
        if (results[0] == 0) shadowOf(town).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        town.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, results);
        waitFor(() -> town.isFinishing() || town.statusView.getText().toString().startsWith("Couldn't"));
    }

    Location lastFix(double lat, double lon, long age) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Backdating by age lets a test hand the screen a stale fix.
        fix.setTime(System.currentTimeMillis() - age);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        return fix;
    }

    @Test
    public void myLocationNamesTheTownAndSavesItWithLocalNews() throws Exception {
        TownActivity town = open();
        locate(town, 42.25, -84.40, new int[]{0});
        assertTrue(town.isFinishing());
        assertEquals("Town: Jackson, MI", ShadowToast.getTextOfLatestToast());
        JSONObject config = FeedStore.getConfig(context);
        assertEquals("Jackson, MI", config.getString("place"));
        // A config created from scratch gets local and regional ahead of national and
        // international.
        assertEquals(List.of("local", "regional", "national", "international"), catIds(config));

        // A last fix over 30 minutes old is not used: a fresh one is asked for.
        TownActivity later = open();
        // An hour-old fix is over the 30-minute limit, so the screen shows Finding you… and waits.
        // simulateLocation then delivers the same point with the current time, and that point's
        // town is saved.
        Location fix = lastFix(39.78, -89.65, 3600000);
        tap(root(later), "Use my location");
        assertEquals("Finding you…", later.statusView.getText().toString());
        fix.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(later::isFinishing);
        assertEquals("Springfield, IL", FeedStore.getConfig(context).getString("place"));
    }

    @Test
    public void deniedOrUnnamedLocationsSayWhatToDo() throws Exception {
        TownActivity denied = open();
        // An empty results array counts as a denial.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[0]);
        assertEquals("No location permission: search for your town instead.", denied.statusView.getText().toString());
        TownActivity nowhere = open();
        // A point with no nameable town gives a failure status, and no config is written.
        locate(nowhere, 0.5, -30.0, new int[]{0});
        assertEquals("Couldn't name that place. Search for your town instead.", nowhere.statusView.getText().toString());
        assertFalse(prefs().contains("config"));
    }

    @Test
    public void searchListsTownsAndPickingOneSavesIt() throws Exception {
        // The stored config has an empty place and keeps only the second entry of the test
        // config's cats, so picking a town must keep the unit and symbols while rebuilding the
        // town-based categories.
        store("config", jackson("AAPL").put("tempUnit", "celsius").put("place", "").put("cats",
                new JSONArray().put(new JSONObject(jackson().getJSONArray("cats").getJSONObject(1).toString()))));
        TownActivity town = open();
        search(town, "Springfield");
        assertEquals(List.of("Springfield, Illinois", "›", "Springfield, Missouri", "›"), texts(town.suggestionsLayout));
        search(town, "springfield, il");
        // Adding the state narrows the two matches to one; each result is a name followed by a ›
        // marker.
        assertEquals(List.of("Springfield, Illinois", "›"), texts(town.suggestionsLayout));
        search(town, "Atlantis");
        assertEquals(List.of("Nothing found for “Atlantis”. Try a ZIP code, or a town with its state."), texts(town.suggestionsLayout));
        search(town, "   ");
        // A blank query is ignored and the previous results stay.
        assertEquals(List.of("Nothing found for “Atlantis”. Try a ZIP code, or a town with its state."), texts(town.suggestionsLayout));
        search(town, "49201");
        // A ZIP code lists its town; tapping it saves the town and queues job 1 for a full fetch.
        tap(town.suggestionsLayout, "Jackson, Michigan");
        waitFor(town::isFinishing);
        JSONObject config = FeedStore.getConfig(context);
        assertEquals("Jackson, MI", config.getString("place"));
        assertEquals("celsius", config.getString("tempUnit"));
        assertEquals("AAPL", config.getJSONArray("symbols").getString(0));
        assertTrue(catIds(config).containsAll(List.of("local", "regional", "national")));
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
    }

    @Test
    public void unitIsStoredOrHeldUntilATownIsSaved() throws Exception {
        TownActivity town = open();
        tap(root(town), "°C");
        // With no config yet, the unit is held in pendingUnit and nothing is written, though job 1
        // with full is still queued.
        assertEquals("celsius", town.pendingUnit);
        assertFalse(prefs().contains("config"));
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
        search(town, "Boulder");
        tap(town.suggestionsLayout, "Boulder, Colorado");
        waitFor(town::isFinishing);
        assertEquals("celsius", FeedStore.getConfig(context).getString("tempUnit"));
        // No stations for Colorado: national and world only.
        assertEquals(List.of("national", "international"), catIds(FeedStore.getConfig(context)));

        TownActivity again = open();
        tap(root(again), "°F");
        // Once a config exists, a unit choice is written straight into it and pendingUnit stays
        // null.
        assertEquals("fahrenheit", FeedStore.getConfig(context).getString("tempUnit"));
        assertNull(again.pendingUnit);
    }
}
