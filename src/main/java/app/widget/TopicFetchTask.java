/*
 * Downloads the topic-sources JSON, maps each key of its "topics" object using that object, and
 * collects the results into a list. The list, or null on any failure, goes to a TopicListUpdater
 * posted with runOnUiThread together with the container, heading, helper and topic map. The views
 * are therefore touched only on the UI thread, whichever thread runs this task.
 */
package app.widget;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.zenmerel.widget.NewsActivity;

import org.json.JSONObject;

public final class TopicFetchTask implements Runnable {
    public final NewsActivity activity;
    public final LinearLayout container;
    public final TextView heading;
    public final ViewFactory layoutHelper;
    public final LinkedHashMap topicMap;

    public TopicFetchTask(NewsActivity newsActivity, LinearLayout linearLayout, TextView textView, ViewFactory viewFactory, LinkedHashMap linkedHashMap) {
        this.activity = newsActivity;
        this.container = linearLayout;
        this.heading = textView;
        this.layoutHelper = viewFactory;
        this.topicMap = linkedHashMap;
    }

    @Override
    public final void run() {
        List topicKeys;
        Object result;

        // Anything thrown by the fetch, the parsing or the mapping is caught and wrapped in kotlin.Result.Failure
        // rather than escaping run.
        try {
            JSONObject topicSources = NewsSources.fetchJson("https://feeds.example/data/topic-sources.json");
            JSONObject topicsObj = topicSources.getJSONObject("topics");
            Iterator<String> keys = topicsObj.keys();
            List topics = new java.util.ArrayList();
            while (keys.hasNext()) {
                String id = keys.next();
                topics.add(new NamedValue(id, null, topicsObj.getJSONObject(id).optString("label", id)));
            }
            result = topics;
        } catch (Throwable error) {
            result = new kotlin.Result.Failure(error);
        }
        // A wrapped failure becomes null, so TopicListUpdater gets either the key list or null,
        // never the error.
        topicKeys = (List) (result instanceof kotlin.Result.Failure ? null : result);

        // Update UI
        this.activity.runOnUiThread(new TopicListUpdater(
                this.container, this.heading, topicKeys, this.layoutHelper, this.activity, this.topicMap
        ));
    }
}
