/*
 * Builds the news settings screen. National and World are fixed rows, Local and State become
 * switches once a town is set, and topics are loaded into their own card by a separate thread. The
 * current choice is read from the stored categories into localEnabled, regionalEnabled and
 * selectedTopics. The NewsToggleHandler and TopicFetchTask objects receive this activity. save
 * sends these three values to a single-thread executor, so saves run one at a time in the order
 * made.
 */
package net.zenmerel.widget;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.ActivityTask;
import app.widget.FeedStore;
import app.widget.NewsToggleHandler;
import app.widget.SetupBaseActivity;
import app.widget.TopicFetchTask;
import app.widget.ViewFactory;

import kotlin.Triple;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NewsActivity extends SetupBaseActivity {
    /**
     * Insertion-ordered, so topic ids keep the category order, which the screen text presents as
     * the tab order. Being a set, it holds one entry per id.
     */
    public final LinkedHashSet selectedTopics = new LinkedHashSet();

    public TextView statusView;

    /**
     * Start as whether the stored categories include "local" or "regional".
     */
    public boolean localEnabled;
    public boolean regionalEnabled;
    /**
     * One worker thread, so queued saves never overlap; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void save() {
        TextView textView = this.statusView;
        if (textView != null) {
            textView.setText("Saving…");
            // The settings object carries both flags and the topics as a list in set order. The
            // status text is set before the task is queued.
            this.executor.execute(new ActivityTask(this, new Triple(this.localEnabled, this.regionalEnabled, CollectionsKt.toList(this.selectedTopics)), 1));
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("status");
        throw null;
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            ViewFactory viewFactory = new ViewFactory(this);
            viewFactory.addHeader("News", true);
            ViewFactory.addBodyText(viewFactory, "Each one is a tab on the widget, in this order.", null, 2);
            ArrayList categories = FeedStore.getCategories(this);
            // The map is sized for the category count with a floor of 16. A repeated id keeps its
            // first position but takes the later category object.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(categories, 10));
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            for (Object category : categories) {
                linkedHashMap.put(((JSONObject) category).optString("id"), category);
            }
            this.localEnabled = linkedHashMap.containsKey("local");
            this.regionalEnabled = linkedHashMap.containsKey("regional");
            LinkedHashSet linkedHashSet = this.selectedTopics;
            Iterable keySet = linkedHashMap.keySet();
            ArrayList topicIds = new ArrayList();
            // everything that is not one of the fixed sections is a topic
            for (Object id : keySet) {
                // Example: ids local, tech, national, sports leave tech and sports as topics.
                if (!ArraysKt.asList(new String[]{"local", "regional", "national", "international"}).contains((String) id)) {
                    topicIds.add(id);
                }
            }
            CollectionsKt.addAll(linkedHashSet, topicIds);
            LinearLayout root = viewFactory.rootLayout;
            LinearLayout card = viewFactory.addCard(root);
            viewFactory.addInfoRow(card, "National", "Always on", null, "\u203a");
            viewFactory.addInfoRow(card, "World", "Always on", null, "\u203a");
            String config = getSharedPreferences("hn", 0).getString("config", null);
            // Without a stored config the fallback JSON has an empty place, so the Local and State
            // switches are replaced by a hint.
            String place = new JSONObject(config == null ? "{\"place\":\"\",\"symbols\":[],\"cats\":[\n      {\"id\":\"national\",\"label\":\"NATIONAL\",\"feeds\":[\n        {\"name\":\"NPR\",\"rss\":\"https://feeds.npr.org/1001/rss.xml\"},\n        {\"name\":\"CBS News\",\"rss\":\"https://www.cbsnews.com/latest/rss/main\"}]},\n      {\"id\":\"international\",\"label\":\"INTERNATIONAL\",\"feeds\":[\n        {\"name\":\"DW\",\"rss\":\"https://rss.dw.com/rdf/rss-en-all\"},\n        {\"name\":\"The Guardian\",\"rss\":\"https://www.theguardian.com/world/rss\"}]}]}" : config).optString("place");
            Intrinsics.checkNotNull(place);
            if (place.length() > 0) {
                viewFactory.addSwitch(card, "Local", "Stations and papers near ".concat(place), this.localEnabled, new NewsToggleHandler(this, 0));
                viewFactory.addSwitch(card, "State", "News from across your state", this.regionalEnabled, new NewsToggleHandler(this, 1));
            } else {
                ViewFactory.addBodyText(viewFactory, "Pick a town to add local and state news.", card, 12);
            }
            this.statusView = ViewFactory.addBodyText(viewFactory, "", null, 14);
            viewFactory.addSectionHeader("Topics");
            LinearLayout topicsCard = viewFactory.addCard(root);
            TextView loadingView = ViewFactory.addBodyText(viewFactory, "Loading topics…", topicsCard, 12);
            // Topic loading runs on its own thread rather than the executor, so it never waits
            // behind a save. It gets the topics card, its loading line, the factory and the id
            // map.
            new Thread(new TopicFetchTask(this, topicsCard, loadingView, viewFactory, linkedHashMap)).start();
            ViewFactory.addBodyText(viewFactory, "The outlets for each are the site's picks, or the ones you chose on the site.", null, 14);
            viewFactory.show();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        // Saves already queued still run after shutdown, but no new ones are accepted.
        this.executor.shutdown();
        super.onDestroy();
    }

    // rethrows checked exceptions such as JSONException without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
