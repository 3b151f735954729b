/*
 * Tests the main settings screen. It covers the summary shown from the stored config, the rows and
 * switches that open other screens or write prefs, the settings links the screen accepts and the
 * update banner. A settings link carries a config as URL-safe Base64 JSON in d and a phone code in
 * k. When k matches this phone's stored code the config is saved at once; otherwise the screen
 * asks first. Side effects are checked through queued jobs: job 1 with full for an immediate
 * fetch, job 3 with markets, and job 4 for the periodic refresh.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Switch;

import app.widget.FeedStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupActivityTest extends AppRun {
    SetupActivity open() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }


    @Test
    public void launcherShowsCurrentState() {
        // With nothing stored, the town row shows no town with the default °F and the watchlist
        // row reads Empty.
        List<String> shown = texts(root(open()));
        assertTrue(shown.toString(), shown.contains("Your widget shows"));
        assertTrue(shown.contains("Not set · °F"));
        assertTrue(shown.contains("Empty"));
    }

    @Test
    public void summaryRowsOpenTheirScreensOrTheSiteWhileFollowing() throws Exception {
        store("config", jackson("AAPL", "MSFT").put("tempUnit", "celsius"));
        SetupActivity settings = open();
        List<String> shown = texts(root(settings));
        // The summary rows come from the config: celsius shows °C, categories are upper case and
        // comma-joined, and symbols keep their order.
        for (String text : new String[]{"Jackson, MI · °C", "LOCAL, NATIONAL, INTERNATIONAL, TECH", "AAPL, MSFT",
                "Change anything here and the widget updates right away.", "Copy my site settings", "The Daily Post Widget, version 1.0"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        tap(root(settings), "Jackson, MI · °C");
        assertEquals(TownActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Opening the town screen also finishes the settings screen.
        assertTrue(settings.isFinishing());

        // Once a followCode is stored, the stock row opens the site's stock settings page instead
        // of a local screen, and the follow row opens FollowActivity.
        prefs().edit().putString("followCode", CODE).commit();
        SetupActivity following = open();
        assertTrue(texts(root(following)).contains("Sync now, or stop following"));
        tap(root(following), "AAPL, MSFT");
        assertEquals("https://news.example/settings#stocks", shadowOf(following).getNextStartedActivity().getDataString());
        tap(root(following), "Sync now, or stop following");
        assertEquals(FollowActivity.class.getName(), shadowOf(following).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesStoreTheirFlagsAndRedrawTheWidgets() throws Exception {
        store("config", jackson("AAPL"));
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(LargeWidget.class, R.layout.widget_large);
        SetupActivity settings = open();
        ((Switch) find(root(settings), "Show the watchlist")).performClick();
        assertTrue(prefs().getBoolean("hideWatch", false));
        assertEquals(View.GONE, shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.watch).getVisibility());
        // Each pair is a switch title and the boolean pref that a single click on it sets; all
        // start off.
        String[][] flags = {{"Roomy headlines", "roomy"}, {"See-through background", "clearBg"},
                {"Open stories in my browser", "browserLinks"}, {"Save data", "saveData"}};
        for (String[] flag : flags) {
            ((Switch) find(root(settings), flag[0])).performClick();
            assertTrue(flag[1], prefs().getBoolean(flag[1], false));
        }
        ((Switch) find(root(settings), "One item at a time")).performClick();
        assertTrue(prefs().getBoolean("ticker", false));
        assertEquals(1, pendingJob(3).getExtras().getInt("markets"));
    }

    @Test
    public void tickerAndRefreshChoicesAreStored() {
        SetupActivity settings = open();
        // Choice buttons store a string pref and mark only the tapped one as selected; choosing
        // what the ticker shows also queues a markets job.
        tap(root(settings), "Prices");
        assertEquals("prices", prefs().getString("tickerShows", null));
        assertTrue(find(root(settings), "Prices").isSelected());
        assertFalse(find(root(settings), "Headlines").isSelected());
        assertEquals(1, pendingJob(3).getExtras().getInt("markets"));
        tap(root(settings), "Gainers");
        assertEquals("gainers", prefs().getString("tickerList", null));
        assertTrue(find(root(settings), "Gainers").isSelected());
        assertFalse(find(root(settings), "Watchlist").isSelected());
        // Choosing an hourly refresh reschedules job 4 to 60 minutes, 3,600,000 ms.
        tap(root(settings), "Hour");
        assertTrue(prefs().getBoolean("hourly", false));
        assertEquals(60 * 60000L, pendingJob(4).getIntervalMillis());
    }

    @Test
    public void addWidgetTilesPinOrExplain() {
        SetupActivity settings = open();
        // When pinning is unsupported, a size tile explains how to add the widget by hand instead
        // of asking to pin.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(false);
        tap(root(settings), "Medium");
        assertEquals("Long-press your home screen and choose Widgets.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a settings link; k is left out of the query when it is null, as with a link that
     * carries no phone code.
     */
    SetupActivity link(String d, String k) {
        Uri uri = Uri.parse("https://news.example/widget/settings?d=" + d + (k == null ? "" : "&k=" + k));
        return Robolectric.buildActivity(SetupActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    static String encode(JSONObject settings) {
        // URL_SAFE keeps + and / out of the query, and NO_WRAP stops line breaks, so the value can
        // be used directly as a query parameter.
        return Base64.encodeToString(settings.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void settingsLinkWithThisPhonesCodeIsSavedAtOnce() throws Exception {
        prefs().edit().putString("code", "abc123").commit();
        SetupActivity settings = link(encode(jackson("TSLA")), "abc123");
        assertEquals("Jackson, MI", FeedStore.getConfig(context).getString("place"));
        // Both job 4, the periodic one, and job 1 carry full set to 1.
        assertEquals(1, pendingJob(4).getExtras().getInt("full"));
        // The saved settings dropped the cache, so they are fetched now rather than at the next period.
        assertEquals(1, pendingJob(1).getExtras().getInt("full"));
        assertTrue(settings.isFinishing());
        assertEquals("Widget updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLinkFromElsewhereAsksFirst() throws Exception {
        link(encode(jackson("TSLA")), "other");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation summarises the decoded config: the town, the count of cats (4) and the
        // count of symbols (1).
        assertEquals("Jackson, MI · 4 news categories · 1 stocks", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling saves nothing, yet by now the screen has generated this phone's 32-character
        // code.
        assertFalse(prefs().contains("config"));
        assertEquals(32, prefs().getString("code", "").length());

        SetupActivity settings = link(encode(jackson("TSLA")), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed save finishes in the background; idle lets it complete, and the screen
        // redraws with the new symbol.
        idle();
        assertEquals("TSLA", FeedStore.getConfig(context).getJSONArray("symbols").getString(0));
        assertTrue(texts(root(settings)).contains("TSLA"));

        // A d value that does not decode to Base64 JSON is rejected with a toast and nothing else
        // happens.
        link("not-base64-json", null);
        assertEquals("Couldn't read those settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionOffersItAndCopyOpensTheSite() {
        // A stored latestCode of 5 with a name makes the banner offer that version; the code abc
        // is what Copy sends to the site as k.
        prefs().edit().putLong("latestCode", 5).putString("latestName", "1.4").putString("code", "abc").commit();
        SetupActivity settings = open();
        assertTrue(texts(root(settings)).contains("Version 1.4 is on the site. Installing it over this one keeps your settings."));
        tap(root(settings), "Get it");
        assertEquals("https://app-updates.example/assets/widget-app/", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(root(settings), "Copy my site settings");
        assertEquals("https://news.example/widget/send?k=abc", shadowOf(settings).getNextStartedActivity().getDataString());
        // A latest code of 1 is not taken as newer, so a fresh screen shows no Get it button.
        prefs().edit().putLong("latestCode", 1).commit();
        assertNull(search(root(open()), "Get it"));
    }
}
