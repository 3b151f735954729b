/*
 * Runs on the UI thread with the topics TopicFetchTask loaded: the loading line gives way to one
 * switch per topic, on when the news screen's selectedTopics holds its id. A toggle changes
 * selectedTopics and saves. A null list leaves a line saying the topics couldn't load.
 */
package app.widget;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.zenmerel.widget.NewsActivity;

public final class TopicListUpdater implements Runnable {
    public final LinearLayout container;
    public final TextView heading;
    public final List topics;
    public final ViewFactory layoutHelper;
    public final NewsActivity activity;
    public final LinkedHashMap topicMap;

    public TopicListUpdater(LinearLayout container, TextView heading, List topics, ViewFactory layoutHelper, NewsActivity activity, LinkedHashMap topicMap) {
        this.container = container;
        this.heading = heading;
        this.topics = topics;
        this.layoutHelper = layoutHelper;
        this.activity = activity;
        this.topicMap = topicMap;
    }

    @Override
    public final void run() {
        if (this.topics == null) {
            this.heading.setText("Couldn't load the topics. Check your connection and try again.");
            return;
        }
        this.container.removeView(this.heading);
        NewsActivity activity = this.activity;
        for (Object item : this.topics) {
            NamedValue topic = (NamedValue) item;
            this.layoutHelper.addSwitch(this.container, topic.value, null, activity.selectedTopics.contains(topic.key), (Function1) checked -> {
                if ((Boolean) checked) {
                    activity.selectedTopics.add(topic.key);
                } else {
                    activity.selectedTopics.remove(topic.key);
                }
                activity.save();
                return Unit.INSTANCE;
            });
        }
    }
}
