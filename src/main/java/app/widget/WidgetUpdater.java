/*
 * Pushes freshly built views to every placed widget. widgetClasses names the three provider sizes;
 * updateAllWidgets walks each one, asks AppWidgetManager for that class's widget ids and replaces
 * each widget's RemoteViews with the output of WidgetRenderer.buildWidgetViews.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import net.zenmerel.widget.LargeWidget;
import net.zenmerel.widget.MediumWidget;
import net.zenmerel.widget.SmallWidget;

// Static helpers that render every widget.
public abstract class WidgetUpdater {
    public static final List widgetClasses;

    static {
        widgetClasses = kotlin.collections.CollectionsKt.listOf(new Class[]{
                LargeWidget.class, MediumWidget.class, SmallWidget.class});
    }

    // Redraws every widget of every size.
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class cls : (List<Class>) widgetClasses) {
            ComponentName componentName = new ComponentName(context, cls);
            // A size with no widgets on the home screen yields an empty id array and is skipped.
            for (int id : appWidgetManager.getAppWidgetIds(componentName)) {
                appWidgetManager.updateAppWidget(id,
                        WidgetRenderer.buildWidgetViews(context, cls, id));
            }
        }
    }

}
