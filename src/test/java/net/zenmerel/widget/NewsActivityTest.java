/*
 * Tests the news-category screen, which loads the available topics from the server, shows them as
 * switches and writes each toggle back to the config's cats array. open waits until the loading
 * placeholder is gone, and toggle clicks a switch and waits until the status leaves the saving
 * message, so each assertion sees a finished load or save. The tests cover local and state
 * switches tied to the stored town, the order that categories are saved in, a town with no
 * stations, and the messages for a failed load or save.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import app.widget.FeedStore;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsActivityTest extends AppRun {
    NewsActivity open() throws InterruptedException {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Topics arrive in the background; until the placeholder disappears the switch list is
        // incomplete and find would miss titles.
        waitFor(() -> search(root(news), "Loading topics…") == null);
        return news;
    }


    void toggle(NewsActivity news, String title) throws InterruptedException {
        ((Switch) find(root(news), title)).performClick();
        waitFor(() -> !news.statusView.getText().toString().equals("Saving…"));
    }

    @Test
    public void localAndStateSwitchesRebuildTheCategories() throws Exception {
        store("config", jackson());
        NewsActivity news = open();
        List<String> shown = texts(root(news));
        assertTrue(shown.containsAll(List.of("National", "World", "Always on", "Local", "Stations and papers near Jackson, MI", "State")));
        assertTrue(((Switch) find(root(news), "Local")).isChecked());
        assertFalse(((Switch) find(root(news), "State")).isChecked());
        // Turning State on inserts regional straight after local: local, national, international,
        // tech becomes local, regional, national, international, tech, so ids keep a fixed
        // position rather than being appended.
        toggle(news, "State");
        assertEquals("Saved.", news.statusView.getText().toString());
        assertEquals(List.of("local", "regional", "national", "international", "tech"), TownActivityTest.catIds(FeedStore.getConfig(context)));
        toggle(news, "Local");
        assertEquals(List.of("regional", "national", "international", "tech"), TownActivityTest.catIds(FeedStore.getConfig(context)));
        server.stop();
        // With the server stopped the save fails and the status asks the user to retry.
        toggle(news, "Local");
        assertEquals("Couldn't save. Check your connection and try again.", news.statusView.getText().toString());
    }

    @Test
    public void townWithoutStationsSaysSo() throws Exception {
        // The same config moved to Jackson, MS with its own coordinates. The server has no
        // stations there, so the save after turning State on leaves out regional and drops local
        // as well.
        store("config", jackson().put("place", "Jackson, MS").put("lat", 32.2988).put("lon", -90.1848));
        NewsActivity news = open();
        toggle(news, "State");
        assertEquals("Saved. The site has no local news for this town yet.", news.statusView.getText().toString());
        assertEquals(List.of("national", "international", "tech"), TownActivityTest.catIds(FeedStore.getConfig(context)));
    }

    @Test
    public void topicsLoadAsSwitchesAndSaveInTabOrder() throws Exception {
        store("config", jackson());
        NewsActivity news = open();
        assertTrue(((Switch) find(root(news), "TECH")).isChecked());
        assertFalse(((Switch) find(root(news), "SPORTS")).isChecked());
        // Added topics go after the existing ones in the order they were turned on (sports, then
        // business), and turning TECH off removes only that id.
        toggle(news, "SPORTS");
        toggle(news, "BUSINESS");
        assertEquals(List.of("local", "national", "international", "tech", "sports", "business"), TownActivityTest.catIds(FeedStore.getConfig(context)));
        toggle(news, "TECH");
        assertEquals(List.of("local", "national", "international", "sports", "business"), TownActivityTest.catIds(FeedStore.getConfig(context)));
        server.stop();
        // A new activity with the server down fails to load topics and shows an error line in
        // place of the switches.
        NewsActivity offline = Robolectric.buildActivity(NewsActivity.class).setup().get();
        waitFor(() -> search(root(offline), "Loading topics…") == null);
        assertTrue(texts(root(offline)).contains("Couldn't load the topics. Check your connection and try again."));
    }

    @Test
    public void withoutATownThereAreNoLocalSwitches() throws Exception {
        // No config is stored, so there is no town: the screen prompts for one and has no Local
        // switch at all.
        NewsActivity news = open();
        assertTrue(texts(root(news)).contains("Pick a town to add local and state news."));
        assertEquals(null, search(root(news), "Local"));
    }
}
