/*
 * Switch callback for NewsActivity: mode 0 stores the received Boolean as localEnabled, and any
 * other mode stores it as regionalEnabled. Either branch then calls save().
 */
package app.widget;

import net.zenmerel.widget.NewsActivity;

import kotlin.jvm.functions.Function1;

public final class NewsToggleHandler implements Function1 {
    public final int mode;
    public final NewsActivity activity;

    public NewsToggleHandler(NewsActivity newsActivity, int i) {
        this.mode = i;
        this.activity = newsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        boolean enabled = ((Boolean) obj).booleanValue();
        switch (i) {
            case 0:
                this.activity.localEnabled = enabled;
                this.activity.save();
                break;
            default:
                this.activity.regionalEnabled = enabled;
                this.activity.save();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
