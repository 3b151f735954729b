/*
 * Tests the screen that follows a sync code. A code can be typed in and submitted, or a stored
 * followCode can be acted on with Sync now or Stop following. Each test opens a fresh activity,
 * drives it through its view tree and waits for the background fetch to end. It then checks the
 * toast, the status line, the saved config, the prefs and the queued job.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import app.widget.FeedStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FollowActivityTest extends AppRun {
    FollowActivity open() {
        return Robolectric.buildActivity(FollowActivity.class).setup().get();
    }


    /**
     * Types the code and taps the follow button, then blocks until the screen finishes (success)
     * or its status stops ending in an ellipsis, so callers assert on the final message rather
     * than the in-progress one.
     */
    void enter(FollowActivity screen, String code) throws InterruptedException {
        EditText field = findField(root(screen));
        field.setText(code);
        tap(root(screen), "Follow my site settings");
        waitFor(() -> screen.isFinishing() || !screen.statusView.getText().toString().endsWith("…"));
    }

    @Test
    public void goodCodeFollowsTheSiteSettings() throws Exception {
        putSyncEntry(CODE, jackson("NVDA"));
        FollowActivity screen = open();
        // The code is given in lower case with 1 written as l and is still accepted, so case and
        // that look-alike must read the same.
        enter(screen, CODE.toLowerCase().replace("1", "l"));
        assertTrue(screen.isFinishing());
        assertEquals("Got your site settings. The widget is updating.", ShadowToast.getTextOfLatestToast());
        assertEquals("NVDA", FeedStore.getConfig(context).getJSONArray("symbols").getString(0));
        assertEquals("follow", FeedStore.getConfig(context).getString("source"));
        // A successful follow queues job 1 with full set to 1, so the widget fetches with the new
        // settings at once.
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
    }

    @Test
    public void badOrUnknownCodesSayWhy() throws Exception {
        FollowActivity screen = open();
        enter(screen, "not a code");
        assertEquals("That isn't a sync code. It has 32 letters and numbers.", screen.statusView.getText().toString());
        // A well-formed code the server has no entry for gets its own message, distinct from the
        // malformed one above.
        enter(screen, CODE);
        assertEquals("The site has no settings for that code. It may have been turned off there.", screen.statusView.getText().toString());
        // With the server stopped the fetch fails outright; none of the three attempts stores a
        // followCode.
        server.stop();
        enter(screen, CODE);
        assertEquals("Couldn't reach the site just now.", screen.statusView.getText().toString());
        assertFalse(prefs().contains("followCode"));
    }

    @Test
    public void syncNowAndStopFollowing() throws Exception {
        putSyncEntry(CODE, jackson("NVDA"));
        prefs().edit().putString("followCode", CODE).commit();
        FollowActivity first = open();
        tap(root(first), "Sync now");
        waitFor(first::isFinishing);
        assertEquals("Got your site settings. The widget is updating.", ShadowToast.getTextOfLatestToast());

        FollowActivity again = open();
        assertTrue(texts(root(again)).stream().anyMatch(t -> t.contains("Last checked")));
        tap(root(again), "Sync now");
        waitFor(again::isFinishing);
        // A second sync against an unchanged entry reports that nothing is new.
        assertEquals("Already up to date.", ShadowToast.getTextOfLatestToast());

        FollowActivity stop = open();
        tap(root(stop), "Stop following");
        assertNull(prefs().getString("followCode", null));
        // Stopping removes only the code; the followed config stays, with the town Jackson, MI
        // that the test's config carries, and the setup screen is opened next.
        assertEquals("Jackson, MI", FeedStore.getConfig(context).getString("place"));
        assertEquals(SetupActivity.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
    }
}
