/*
 * Static wrappers over Android RemoteViews calls: they build a collection for the quotes list with
 * stable ids and a single view type, and they size the brand logo and the chart. These RemoteViews
 * APIs need Android 12 (API 31) or later.
 */
package app.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.LinkedHashMap;

import net.zenmerel.widget.R;

public abstract class RemoteViewsHelper {
    public static RemoteViews.RemoteCollectionItems.Builder newItemsBuilder() {
        return new RemoteViews.RemoteCollectionItems.Builder();
    }

    public static RemoteViews.RemoteCollectionItems.Builder withStableIds(RemoteViews.RemoteCollectionItems.Builder builder) {
        return builder.setHasStableIds(true);
    }

    /**
     * The map keys sizes to layouts, and the platform shows the layout that best fits the widget's
     * current size.
     */
    public static RemoteViews fromMap(LinkedHashMap map) {
        return new RemoteViews(map);
    }

    public static void addItem(RemoteViews.RemoteCollectionItems.Builder builder, long itemId, RemoteViews view) {
        builder.addItem(itemId, view);
    }

    public static void setBrandLogoWidth(RemoteViews views) {
        // The logo is 52 dp wide; the height setter below uses the same size.
        views.setViewLayoutWidth(R.id.brand_logo, 52.0f, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void setChartHeight(RemoteViews views, float height) {
        views.setViewLayoutHeight(R.id.wx_chart, height, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void setListAdapter(RemoteViews views, RemoteViews.RemoteCollectionItems items) {
        views.setRemoteAdapter(R.id.quotes_list, items);
    }

    public static RemoteViews.RemoteCollectionItems.Builder withViewTypeCount(RemoteViews.RemoteCollectionItems.Builder builder) {
        // With one view type, every item added must use the same layout.
        return builder.setViewTypeCount(1);
    }

    public static void setBrandLogoHeight(RemoteViews views) {
        views.setViewLayoutHeight(R.id.brand_logo, 52.0f, TypedValue.COMPLEX_UNIT_DIP);
    }
}
