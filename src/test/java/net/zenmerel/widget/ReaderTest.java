/*
 * Checks how a tapped story link is routed and how the in-app reader behaves. opened starts the
 * link-handling activity with a VIEW intent, asserts that it finished straight away and returns
 * the activity it started, or null if it started none. The reader test covers the scheme check,
 * back navigation through web history, and the browser, settings and close buttons.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ReaderTest extends AppRun {
    Intent opened(String link) {
        OpenActivity open = Robolectric.buildActivity(OpenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(open.isFinishing());
        return shadowOf(open).getNextStartedActivity();
    }

    @Test
    public void tappedStoryOpensInTheReaderTheBrowserOrTheSite() {
        // A story on another host opens in ReaderActivity with the same URL; a link on the site's
        // own host comes back as a plain VIEW intent with no component, so the system picks the
        // handler.
        Intent reader = opened("https://paper.example/story");
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("https://paper.example/story", reader.getDataString());
        Intent site = opened("https://news.example/weather");
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertNull(site.getComponent());
        // Once browserLinks is set, a story link goes to an implicit VIEW intent instead of the
        // reader.
        prefs().edit().putBoolean("browserLinks", true).commit();
        Intent browser = opened("http://paper.example/story");
        assertNull(browser.getComponent());
        assertEquals("http://paper.example/story", browser.getDataString());
        // A non-web scheme starts nothing.
        assertNull(opened("ftp://paper.example/file"));
    }

    @Test
    public void readerShowsWebPagesAndItsButtonsWork() {
        // The reader itself refuses a file URI and finishes without loading it.
        ReaderActivity refused = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x"))).setup().get();
        assertTrue(refused.isFinishing());

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://paper.example/a"))).setup().get();
        assertEquals("https://paper.example/a", shadowOf(reader.webView).getLastLoadedUrl());
        shadowOf(reader.webView).pushEntryToHistory("https://paper.example/a");
        shadowOf(reader.webView).pushEntryToHistory("https://paper.example/b");
        // With two history entries, back calls goBack once and the reader stays open instead of
        // finishing.
        reader.onBackPressed();
        assertEquals(1, shadowOf(reader.webView).getGoBackInvocations());
        assertTrue(!reader.isFinishing());

        ShadowActivity shadow = shadowOf(reader);
        tap(reader.getWindow().getDecorView(), "Open in browser");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://paper.example/"));
        // The gear button opens setup and finishes the reader; the close button below only
        // finishes.
        tap(reader.getWindow().getDecorView(), "⚙");
        assertEquals(SetupActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(reader.isFinishing());

        ReaderActivity other = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://paper.example/c"))).setup().get();
        tap(other.getWindow().getDecorView(), "✕");
        assertTrue(other.isFinishing());
    }
}
