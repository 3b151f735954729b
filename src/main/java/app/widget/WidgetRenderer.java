/*
 * Builds the RemoteViews for three home-screen widget sizes from state in the "hn" shared
 * preferences (a JSON cache, a config string and flags) and from FeedStore and QuoteLists.
 * buildWidgetViews is the entry point: it picks the large, medium or small path by provider class,
 * and the large path may build one layout per size the launcher reports. The large and medium
 * builders share the weather header, alert, background and click helpers. They then fill in
 * headlines and a quote watchlist, and for wide large widgets a weather chart painted into a
 * bitmap. Taps become PendingIntents that either broadcast named actions back to LargeWidget or
 * open activities and links.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.zenmerel.widget.LargeWidget;
import net.zenmerel.widget.MediumWidget;
import net.zenmerel.widget.OpenActivity;
import net.zenmerel.widget.R;
import net.zenmerel.widget.ReaderActivity;
import net.zenmerel.widget.SetupActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no state between calls, so every render rereads preferences
 * and caches.
 */
public abstract class WidgetRenderer {

	/**
	 * View ids of the five list chips in the wide watchlist header; bindWatchlist pairs them by
	 * position with QuoteLists.presets, so that list must not have more than five entries.
	 */
	public static final int[] chipIds = {R.id.mk_0, R.id.mk_1, R.id.mk_2, R.id.mk_3, R.id.mk_4};

	/**
	 * Appends a degree sign to whatever MathKt.roundToInt makes of the value; the chart uses this for stat
	 * values and point labels, while the header and forecast cells use formatRoundedDegrees.
	 */
	public static final String formatTemperature(double degrees) {
		return kotlin.math.MathKt.roundToInt(degrees) + "°";
	}

	/**
	 * Returns a fresh anti-aliased paint whose text size is converted from sp with the display
	 * metrics, so chart labels follow the user's font scale. Alignment is centered, so the x
	 * passed to drawText is the middle of the text, which is how the chart centers labels in their
	 * columns.
	 */
	public static final Paint textPaint(DisplayMetrics metrics, int color, float sizeSp, boolean bold) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, metrics));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		return paint;
	}

	// Maps a value between min and max onto the vertical span, higher values nearer the top.
	public static final float interpolateY(double max, double min, float top, float bottom, double value) {
		// Example: max 80, min 60, top 100, bottom 200, value 70 gives 200 - 10/20*100 = 150,
		// halfway down. A spread under half a unit puts every point on the middle line instead of
		// dividing by a near-zero range.
		double range = max - min;
		if (range < 0.5) {
			return (top + bottom) / 2;
		}
		return (float) (bottom - (value - min) / range * (bottom - top));
	}

	/**
	 * All these broadcasts share request code 0; they stay separate PendingIntents because their
	 * actions differ, and the action is part of PendingIntent matching. FLAG_UPDATE_CURRENT
	 * refreshes an existing one rather than adding another.
	 */
	public static PendingIntent broadcastAction(Context context, String action) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, LargeWidget.class).setAction(action),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Reads the alert string from the cached JSON; a missing key yields an empty string, which
	 * hides the banner, though the text is still set to the bare warning prefix. A tap opens the
	 * site's weather page through openLinkPendingIntent.
	 */
	public static void bindAlert(Context c, RemoteViews views) throws JSONException {
		String cache = c.getSharedPreferences("hn", Context.MODE_PRIVATE).getString("cache", "{}");
		String alert = new JSONObject(cache).optString("alert");
		views.setViewVisibility(R.id.alert, alert.length() == 0 ? View.GONE : View.VISIBLE);
		views.setTextViewText(R.id.alert, "⚠ ".concat(alert));
		views.setOnClickPendingIntent(R.id.alert, openLinkPendingIntent(c, "https://news.example/weather"));
	}

	/**
	 * The 0.005 cutoff matches two-decimal rounding: anything smaller prints as 0.00%, so it gets
	 * no arrow. Examples: 1.234 gives "▲ 1.23%", -0.5 gives "▼ 0.50%", 0.004 gives "0.00%". The
	 * sign is carried by the arrow, so the number itself is always printed unsigned.
	 */
	public static String formatPercentChange(double pct) {
		return (Math.abs(pct) < 0.005 ? "" : pct > 0.0 ? "▲ " : "▼ ")
				.concat(String.format(Locale.US, "%.2f%%", Math.abs(pct)));
	}

	/**
	 * The clearBg flag swaps the root background drawable and hides the two edge fades; INVISIBLE
	 * rather than GONE keeps their space, so content doesn't shift when the flag changes.
	 */
	public static void applyBackground(Context c, RemoteViews views) {
		boolean clear = c.getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("clearBg", false);
		views.setInt(R.id.root, "setBackgroundResource", clear ? R.drawable.widget_bg_clear : R.drawable.widget_bg);
		int[] fades = {R.id.fade_l, R.id.fade_r};
		for (int fade : fades)
			views.setViewVisibility(fade, clear ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Entry point for all widget sizes: the provider class chooses the large path, the medium
	 * path, or, for any other class, the small layout. Every failure, including checked JSON
	 * errors, leaves unchanged through sneakyThrow.
	 */
	public static RemoteViews buildWidgetViews(
			Context c, Class<?> cls, int widgetId) {
		try {
			if (cls.equals(LargeWidget.class)) {
				Bundle options = AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// On Android 12 and later the launcher can report every size the widget may be
					// shown at; when that list is present, each size gets its own layout and the
					// launcher chooses among them.
					ArrayList<SizeF> sizes = options.getParcelableArrayList("appWidgetSizes");
					if (sizes != null && !sizes.isEmpty()) {
						// One layout per reported size, picked by the launcher.
						int capacity = kotlin.collections.MapsKt.mapCapacity(sizes.size());
						// Keeps the reported size order; the initial capacity is what MapsKt.mapCapacity
						// returns for the size count, but never under 16.
						LinkedHashMap<SizeF, RemoteViews> map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
						// Each size's width and height in dp are truncated to ints and passed as
						// buildLargeWidget's minWidth and maxHeight, so a size wider than tall
						// yields the wide layout.
						for (SizeF size : sizes)
							map.put(size, buildLargeWidget(c, (int) size.getWidth(), (int) size.getHeight()));
						return RemoteViewsHelper.fromMap(map);
					}
				}
				// Older releases, or no size list: the narrowest width and tallest height from the
				// options are used; a missing one is 0, which buildLargeWidget treats as unknown
				// (never wide, default row counts).
				return buildLargeWidget(c, options.getInt("appWidgetMinWidth", 0),
						options.getInt("appWidgetMaxHeight", 0));
			}
			if (cls.equals(MediumWidget.class)) {
				// Medium layout: same header, alert and background as the large one, plus either a
				// single story, a scrolling headline list or a ticker of rows, depending on the
				// settings and data below.
				RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_medium);

				bindWeatherHeader(c, views, R.id.weather);
				bindAlert(c, views);

				applyBackground(c, views);

				// A tap on the widget body outside any other target sends the NOOP action to
				// LargeWidget.
				views.setOnClickPendingIntent(R.id.root, PendingIntent.getBroadcast(c, 0,
						new Intent(c, LargeWidget.class)
								.setAction("net.zenmerel.widget.NOOP"),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.brand, openLinkPendingIntent(c, "https://news.example/"));
				views.setOnClickPendingIntent(R.id.time, clockPendingIntent(c));
				// Request code 3 and a main-selector intent for the calendar category open
				// whichever calendar app the system picks.
				views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(
						c, 3,
						Intent.makeMainSelectorActivity(
										Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent(c));

				// The story title, meta line and link all come from the first item of the current
				// category's cached feed; before the feed arrives the title shows a loading text
				// and a tap opens the site's home page.
				JSONObject current = FeedStore.getCurrentCategory(c);
				String label = current.optString("label");
				JSONObject feed = FeedStore.getNewsEntry(c, current.optString("id"));
				JSONArray headlines = feed != null ? feed.optJSONArray("items") : null;
				JSONObject story = headlines != null ? headlines.optJSONObject(0) : null;
				views.setTextViewText(R.id.meta, current.optString("label")
						+ (story != null ? " · " + sourceAge(story) : ""));
				views.setTextViewText(R.id.title, story != null
						? story.optString("title")
						: "Loading headlines…");
				views.setOnClickPendingIntent(R.id.story, openLinkPendingIntent(
						c, story != null ? story.optString("url") : "https://news.example"));

				JSONObject tickerFeed = FeedStore.getNewsEntry(c, current.optString("id"));
				JSONArray tickerItems = tickerFeed != null ? tickerFeed.optJSONArray("items") : null;
				// The tickerShows setting picks the ticker source: "prices" builds up to ten rows
				// from the cached ticker quote list, "marketnews" uses the market data's
				// tickerNews headlines, and any other value uses the current category's own
				// headlines.
				String tickerShows = FeedStore.getTickerShows(c);
				List<RemoteViews> tickerRows;
				if (tickerShows.equals("prices")) {
					ListKind listKind = QuoteLists.loadKind(c, "tickerList");
					JSONArray items = QuoteLists.getCachedItems(c, listKind.id);
					if (items == null)
						tickerRows = Collections.emptyList();
					else {
						int count = Math.min(items.length(), 10);
						ArrayList<RemoteViews> priceRows = new ArrayList<>(count);
						for (int i = 0; i < count; i++) {
							JSONObject quote = items.getJSONObject(i);
							// Row text is symbol, price and percent change separated by three
							// spaces; only the percent part is colored, by a span between the
							// length before and after appending it. Example: {sym X, price 12.5,
							// pct -1.2} reads "X   12.50   ▼ 1.20%" with the last part in the down
							// color.
							SpannableStringBuilder line =
									new SpannableStringBuilder(quote.optString("sym"))
											.append("   ")
											.append(formatPrice(quote.optDouble("price"), false))
											.append("   ");
							int pctSpanStart = line.length();
							line.append(formatPercentChange(quote.optDouble("pct")));
							line.setSpan(new ForegroundColorSpan(changeColor(
									c, quote.optDouble("pct"))),
									pctSpanStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							RemoteViews row = new RemoteViews(
									c.getPackageName(), R.layout.row_ticker);
							String name = quote.optString("name");
							// The meta line is the list's label in upper case, followed by the
							// quote's name when it has one.
							String label2 = listKind.label.toUpperCase(Locale.ROOT)
									+ (name.length() == 0
											? ""
											: " · ".concat(name));
							row.setTextViewText(R.id.meta, label2);
							// Position reads like "3/10", one-based over the rows built, not over
							// the whole cached list.
							row.setTextViewText(R.id.index, (i + 1) + "/" + count);
							row.setTextViewText(R.id.title, line);
							row.setOnClickPendingIntent(R.id.row, quotePendingIntent(c,
									quote.optString("sym")));
							priceRows.add(row);
						}
						tickerRows = priceRows;
					}
				} else if (tickerShows.equals("marketnews")) {
					JSONArray news = FeedStore.getCache(c).optJSONArray("tickerNews");
					tickerRows = buildTickerRows(c, news,
							QuoteLists.loadKind(c, "tickerList").label.toUpperCase(Locale.ROOT).concat(" NEWS"));
				} else
					tickerRows = buildTickerRows(c, tickerItems,
							kotlin.text.StringsKt.substringBefore(label, " · ", label));
				// A ticker needs the ticker flag and at least two rows. When it is off, Android
				// 12+ with two or more headlines gets a list instead, and otherwise the single
				// story view stays; exactly one of the three is visible.
				boolean showTicker = c.getSharedPreferences("hn", Context.MODE_PRIVATE)
						.getBoolean("ticker", false) && tickerRows.size() > 1;
				boolean showOwnList = !showTicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						&& tickerItems != null && tickerItems.length() > 1;
				views.setViewVisibility(R.id.story,
						!showOwnList && !showTicker ? View.VISIBLE : View.GONE);
				views.setViewVisibility(R.id.story_list, showOwnList ? View.VISIBLE : View.GONE);
				views.setViewVisibility(R.id.ticker, showTicker ? View.VISIBLE : View.GONE);
				// Children are cleared before adding, so applying these actions to a view that
				// already holds ticker rows doesn't stack a second set.
				views.removeAllViews(R.id.ticker);
				if (showTicker)
					for (RemoteViews row : tickerRows)
						views.addView(R.id.ticker, row);
				if (showOwnList) {
					// The list uses the category items whatever tickerShows says; its prefix is
					// what StringsKt.substringBefore returns for the category label plus a separator, and each row
					// appends sourceAge to it.
					bindHeadlineList(c, views, R.id.story_list,
							tickerItems, kotlin.text.StringsKt.substringBefore(label, " · ", label).concat(" · "));
				}
				return views;
			}
			// Small layout: the whole root is the weather header's click target and only the
			// settings button has its own tap.
			RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_small);
			bindWeatherHeader(c, views, R.id.root);
			applyBackground(c, views);
			views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent(c));
			return views;
		} catch (Throwable e) {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
			// checks.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Uses the same 0.005 cutoff as formatPercentChange, so a move printed as 0.00% is always
	 * drawn in the muted color rather than up or down.
	 */
	public static int changeColor(Context context, double pct) {
		return context.getColor(Math.abs(pct) < 0.005 ? R.color.muted : pct > 0.0 ? R.color.up : R.color.down);
	}

	public static String formatRoundedDegrees(double degrees) {
		// Math.round rounds halves upward, so 71.5 shows as "72°" and -0.5 as "0°"; a missing
		// value (NaN) becomes "0°".
		return Math.round(degrees) + "°";
	}

	/**
	 * Maps a numeric weather code to short text; codes not listed, such as 52 or 56, give an empty
	 * string, while weatherIcon matches ranges, so such codes still get an icon.
	 */
	public static String conditionText(int code) {
		switch (code) {
			case 0:
				return "Clear";
			case 1:
				return "Mostly clear";
			case 2:
				return "Partly cloudy";
			case 3:
				return "Overcast";
			case 45:
				return "Fog";
			case 48:
				return "Rime fog";
			case 51:
				return "Light drizzle";
			case 53:
				return "Drizzle";
			case 55:
				return "Heavy drizzle";
			case 61:
				return "Light rain";
			case 63:
				return "Rain";
			case 65:
				return "Heavy rain";
			case 71:
				return "Light snow";
			case 73:
				return "Snow";
			case 75:
				return "Heavy snow";
			case 80:
				return "Rain showers";
			case 81:
				return "Showers";
			case 82:
				return "Violent showers";
			case 95:
				return "Thunderstorm";
			default:
				return "";
		}
	}

	/**
	 * Fills the quote watchlist area. rows is how many quotes the narrow form may list and
	 * gridRows how many the wide grid may list when no scrolling collection is available.
	 * collapsed folds the narrow list into a one-line summary, and foldable shows the fold arrow.
	 */
	public static void bindWatchlist(Context c, RemoteViews views, boolean wide, int rows, int gridRows,
			boolean collapsed, boolean foldable) {
		try {
			ListKind listKind = QuoteLists.loadKind(c, "marketList");
			JSONArray quotes = QuoteLists.getCachedItems(c, listKind.id);
			// A missing cache is treated as an empty list so the placeholder branch below runs.
			if (quotes == null) {
				quotes = new JSONArray();
			}
			// The section shows unless hideWatch is set, and the narrow form also needs at least
			// one row of room.
			views.setViewVisibility(R.id.watch,
					!c.getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("hideWatch", false)
							&& (wide || rows != 0) ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.watch_label, wide ? View.GONE : View.VISIBLE);
			String label = listKind.label;
			views.setTextViewText(R.id.watch_label, label.toUpperCase(Locale.ROOT).concat(" ▸"));
			// Narrow form: the label cycles to the next list by broadcast (request code 30); the
			// wide form shows chips instead, so the label's tap is cleared with null.
			views.setOnClickPendingIntent(R.id.watch_label,
					wide ? null
							: PendingIntent.getBroadcast(c, 30,
							new Intent("net.zenmerel.widget.LIST_NEXT").setClass(c, LargeWidget.class),
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			views.setViewVisibility(R.id.mk_chips, wide ? View.VISIBLE : View.GONE);
			String listId = listKind.id;
			// Each chip gets request code index+20. Intents that differ only in extras count as
			// the same PendingIntent, so with one shared code FLAG_UPDATE_CURRENT would leave
			// every chip carrying the last chip's list id.
			if (wide) {
				int index = 0;
				for (ListKind chip : QuoteLists.presets) {
					boolean selected = chip.id.equals(listId);
					views.setInt(chipIds[index], "setBackgroundResource",
							selected ? R.drawable.chip_on : R.drawable.chip_bg);
					views.setTextColor(chipIds[index], selected ? Color.WHITE : c.getColor(R.color.text));
					Intent intent = new Intent("net.zenmerel.widget.LIST").putExtra("list", chip.id);
					views.setOnClickPendingIntent(chipIds[index],
							PendingIntent.getBroadcast(c, index + 20, intent.setClass(c, LargeWidget.class),
									PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
					views.setContentDescription(chipIds[index], chip.label.concat(selected ? ", showing" : ""));
					index++;
				}
			}
			views.setViewVisibility(R.id.watch_toggle, !wide && foldable ? View.VISIBLE : View.GONE);
			views.setTextViewText(R.id.watch_toggle, collapsed ? "▸" : "▾");
			// The head row always toggles the fold by broadcasting WATCH, even in the wide form
			// where the arrow is hidden; its accessibility text states the current folded state.
			views.setOnClickPendingIntent(R.id.watch_head,
					PendingIntent.getBroadcast(c, 31,
							new Intent("net.zenmerel.widget.WATCH").setClass(c, LargeWidget.class),
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			views.setContentDescription(R.id.watch_head,
					label.concat(collapsed ? ", folded. Tap the arrow to open." : ". Tap the arrow to fold."));
			SpannableStringBuilder summary = new SpannableStringBuilder();
			// The folded summary packs every cached quote, not just rows of them, onto one line
			// with four-space gaps, coloring each change span as the rows do.
			if (collapsed && !wide) {
				int length = quotes.length();
				for (int i = 0; i < length; i++) {
					JSONObject quote = quotes.getJSONObject(i);
					if (i > 0) {
						summary.append("    ");
					}
					summary.append(quote.optString("sym")).append(" ");
					int start = summary.length();
					summary.append(kotlin.text.StringsKt.replace(formatPercentChange(quote.optDouble("pct")), " ", "", false));
					summary.setSpan(new ForegroundColorSpan(changeColor(c, quote.optDouble("pct"))), start,
							summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			views.setTextViewText(R.id.watch_summary, summary);
			// Cleared before any add so reapplied updates don't duplicate rows.
			views.removeAllViews(R.id.quotes);
			// With no quotes a single placeholder row replaces the list: the "watch" list reports
			// being empty, every other list is shown as still loading.
			if (quotes.length() == 0) {
				views.setViewVisibility(R.id.grid_head, View.GONE);
				views.setViewVisibility(R.id.quotes_list, View.GONE);
				views.setViewVisibility(R.id.quotes, View.VISIBLE);
				RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.row_quote);
				String text;
				if (listId.equals("watch")) {
					text = "No stocks on your watchlist yet";
				} else {
					text = "Loading " + label.toLowerCase(Locale.ROOT) + "…";
				}
				row.setTextViewText(R.id.sym, text);
				views.addView(R.id.quotes, row);
				return;
			}
			// Narrow form: up to rows quotes as direct child rows, each opening its quote page;
			// when folded the container is hidden and nothing is added.
			if (!wide) {
				views.setViewVisibility(R.id.grid_head, View.GONE);
				views.setViewVisibility(R.id.quotes_list, View.GONE);
				views.setViewVisibility(R.id.quotes, !collapsed ? View.VISIBLE : View.GONE);
				if (!collapsed) {
					int count = Math.min(rows, quotes.length());
					for (int i = 0; i < count; i++) {
						JSONObject quote = quotes.getJSONObject(i);
						RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.row_quote);
						row.setTextViewText(R.id.sym, quote.optString("sym"));
						row.setTextViewText(R.id.price, formatPrice(quote.optDouble("price"), false));
						row.setTextViewText(R.id.move, formatPercentChange(quote.optDouble("pct")));
						row.setTextColor(R.id.move, changeColor(c, quote.optDouble("pct")));
						row.setOnClickPendingIntent(R.id.row, quotePendingIntent(c, quote.optString("sym")));
						views.addView(R.id.quotes, row);
					}
				}
			} else {
				// The name column header appears only if some quote has a non-empty name, and
				// buildQuoteGridRow hides each row's name cell by the same flag so the columns
				// stay aligned.
				boolean hasNames = false;
				for (int i = 0; i < quotes.length(); i++) {
					if (quotes.getJSONObject(i).optString("name").length() > 0) {
						hasNames = true;
						break;
					}
				}
				views.setViewVisibility(R.id.grid_head, View.VISIBLE);
				views.setViewVisibility(R.id.gh_name, hasNames ? View.VISIBLE : View.GONE);
				// Android 12+ supports RemoteCollectionItems, so all quotes go into a scrollable
				// list; earlier releases get at most gridRows static rows.
				boolean useList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
				views.setViewVisibility(R.id.quotes_list, useList ? View.VISIBLE : View.GONE);
				views.setViewVisibility(R.id.quotes, useList ? View.GONE : View.VISIBLE);
				if (useList) {
					RemoteViews.RemoteCollectionItems.Builder items = RemoteViewsHelper.withViewTypeCount(
							RemoteViewsHelper.withStableIds(RemoteViewsHelper.newItemsBuilder()));
					int length = quotes.length();
					for (int i = 0; i < length; i++) {
						JSONObject quote = quotes.getJSONObject(i);
						RemoteViews row = buildQuoteGridRow(c, hasNames, i, quote);
						// Collection rows can't carry their own PendingIntents; each sets a
						// fill-in intent with the quote page URI, merged into the template set
						// below, which must be mutable for that merge to happen.
						Intent fillIn = new Intent();
						String sym = quote.optString("sym");
						row.setOnClickFillInIntent(R.id.row,
								fillIn.setData(Uri.parse("https://news.example/widget?w=quote&s=" + Uri.encode(sym))));
						// Item ids hash the list id with the symbol, so the same symbol in another
						// list gets another id.
						RemoteViewsHelper.addItem(items, (listId + ":" + quote.optString("sym")).hashCode(), row);
					}
					RemoteViewsHelper.setListAdapter(views, items.build());
					views.setPendingIntentTemplate(R.id.quotes_list,
							PendingIntent.getActivity(c, 4, new Intent(c, ReaderActivity.class),
									PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
					return;
				}
				int count = Math.min(gridRows, quotes.length());
				for (int i = 0; i < count; i++) {
					JSONObject quote = quotes.getJSONObject(i);
					RemoteViews row = buildQuoteGridRow(c, hasNames, i, quote);
					row.setOnClickPendingIntent(R.id.row, quotePendingIntent(c, quote.optString("sym")));
					views.addView(R.id.quotes, row);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds one grid row. A missing "chg" leaves the change cell empty, otherwise it is signed
	 * and grouped, such as "-1,234.50". The percent cell is always signed, e.g. "+0.50%", on a
	 * flat, up or down pill chosen by the 0.005 cutoff. Odd indexes get a stripe and even ones
	 * background 0, so rows alternate.
	 */
	public static final RemoteViews buildQuoteGridRow(Context context, boolean showName, int index, JSONObject quote) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.row_quote_grid);
		double pct = quote.optDouble("pct");
		double change = quote.optDouble("chg", Double.NaN);
		views.setTextViewText(R.id.sym, quote.optString("sym"));
		views.setTextViewText(R.id.name, quote.optString("name"));
		views.setViewVisibility(R.id.name, showName ? View.VISIBLE : View.GONE);
		views.setTextViewText(R.id.price, formatPrice(quote.optDouble("price"), true));
		views.setTextViewText(R.id.chg,
				Double.isNaN(change) ? ""
						: String.format(Locale.US, "%+,.2f", change));
		views.setTextColor(R.id.chg, changeColor(context, pct));
		views.setTextViewText(R.id.move, String.format(Locale.US, "%+.2f%%", pct));
		views.setInt(R.id.move, "setBackgroundResource",
				Math.abs(pct) < 0.005 ? R.drawable.pct_flat
						: pct > 0.0 ? R.drawable.pct_up : R.drawable.pct_down);
		views.setInt(R.id.row, "setBackgroundResource", index % 2 == 1 ? R.drawable.row_stripe : 0);
		return views;
	}

	/**
	 * Only runs on Android 12+, where RemoteCollectionItems exist; earlier it returns without
	 * touching the list. Each row opens its story URL through a fill-in intent merged into a
	 * mutable template aimed at OpenActivity, and its id is the URL's hash. The "roomy" flag picks
	 * the taller row layout.
	 */
	public static void bindHeadlineList(Context context, RemoteViews views, int listId, JSONArray items, String prefix)
			throws JSONException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return;
		}
		RemoteViews.RemoteCollectionItems.Builder builder = RemoteViewsHelper.withViewTypeCount(
				RemoteViewsHelper.withStableIds(RemoteViewsHelper.newItemsBuilder()));
		int length = items.length();
		int i = 0;
		while (i < length) {
			JSONObject story = items.getJSONObject(i);
			String url = story.optString("url");
			RemoteViews row = new RemoteViews(context.getPackageName(),
					context.getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("roomy", false)
							? R.layout.row_headline_list_roomy
							: R.layout.row_headline_list);
			row.setTextViewText(R.id.meta, prefix + sourceAge(story));
			// The counter is raised before the index text, so the first row reads "1/N".
			i++;
			row.setTextViewText(R.id.index, i + "/" + items.length());
			row.setTextViewText(R.id.title, story.optString("title"));
			row.setOnClickFillInIntent(R.id.row, new Intent().setData(Uri.parse(url)));
			RemoteViewsHelper.addItem(builder, url.hashCode(), row);
		}
		views.setRemoteAdapter(listId, builder.build());
		views.setPendingIntentTemplate(listId,
				PendingIntent.getActivity(context, 1, new Intent(context, OpenActivity.class),
						PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Day and night variants exist only for clear and partly cloudy. Ranges: 51–55 drizzle, 61–65
	 * and 80–82 rain, 71–75 snow; anything unmatched, including negative codes, falls back to
	 * partly cloudy.
	 */
	public static int weatherIcon(int code, boolean day) {
		if (code == 0 || code == 1) {
			return day ? R.drawable.ic_clear : R.drawable.ic_clear_night;
		}
		if (code == 2) {
			return day ? R.drawable.ic_partly : R.drawable.ic_partly_night;
		}
		if (code == 3) {
			return R.drawable.ic_cloud;
		}
		if (code == 45 || code == 48) {
			return R.drawable.ic_fog;
		}
		if (51 <= code && code < 56) {
			return R.drawable.ic_drizzle;
		}
		if (61 <= code && code < 66 || 80 <= code && code < 83) {
			return R.drawable.ic_rain;
		}
		if (71 <= code && code < 76) {
			return R.drawable.ic_snow;
		}
		if (code == 95) {
			return R.drawable.ic_storm;
		}
		return day ? R.drawable.ic_partly : R.drawable.ic_partly_night;
	}

	// Prefers an installed web app, then Chrome, for the site's own links.
	public static Intent siteIntent(Context c, String url) {
		// Lists every activity that can view the URL, then takes the first package whose name
		// starts with the web-app prefix, else the one fixed package name checked next. If neither
		// is installed the intent goes out without a package and the system resolves it as usual.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> handlers = c.getPackageManager().queryIntentActivities(intent, 0);
		ArrayList<String> packages = new ArrayList<>(handlers.size());
		for (ResolveInfo info : handlers) {
			packages.add(info.activityInfo.packageName);
		}
		String target = null;
		for (String pkg : packages) {
			if (pkg.startsWith("org.chromium.webapk")) {
				target = pkg;
				break;
			}
		}
		if (target == null) {
			for (String pkg : packages) {
				if ("com.android.chrome".equals(pkg)) {
					target = pkg;
					break;
				}
			}
		}
		if (target != null) {
			intent.setPackage(target);
		}
		return intent;
	}

	/**
	 * Builds the large widget for one size in dp; a minWidth or maxHeight of 0 means unknown.
	 * Steps follow screen order: header and alert, clock links, weather chart or forecast rows,
	 * category strip and headlines, watchlist, then the status line. Headline and quote row counts
	 * come from maxHeight minus rough per-section heights.
	 */
	public static RemoteViews buildLargeWidget(Context context, int minWidth, int maxHeight) {
		try {
			// Wide means both sizes are known and width exceeds height: 720×400 is wide, 400×720
			// or 720×0 is not.
			boolean wide = minWidth > 0 && maxHeight > 0 && minWidth > maxHeight;
			SharedPreferences prefs = context.getSharedPreferences("hn", Context.MODE_PRIVATE);
			JSONObject cache = new JSONObject(prefs.getString("cache", "{}"));
			JSONObject weather = cache.optJSONObject("weather");
			boolean hasForecast = weather != null
					&& weather.optJSONArray("hours") != null
					&& weather.optJSONArray("hours").length() > 0;

			boolean hideWatch = prefs.getBoolean("hideWatch", false);
			// Counts the sections that can appear: the forecast when hourly data exists, the news
			// always, and the watchlist unless hidden. Folding is offered only in the narrow
			// layout and only with more than one section, so the news can never be folded away as
			// the lone section.
			List<Boolean> sections = kotlin.collections.CollectionsKt.listOf(new Boolean[]{
					hasForecast,
					Boolean.TRUE,
					!hideWatch});
			int sectionCount = 0;
			for (Boolean v : sections)
				if (v) sectionCount++;
			boolean foldable = !wide && sectionCount > 1;
			boolean newsCollapsed = foldable
					&& prefs.getBoolean("foldNews", false);

			// The layout is fixed when the RemoteViews is created, so folded news picks its own
			// layout rather than toggling visibility.
			RemoteViews views = new RemoteViews(
					context.getPackageName(),
					wide
							? R.layout.widget_large_wide
							: newsCollapsed
									? R.layout.widget_large_newsfolded
									: R.layout.widget_large);

			bindWeatherHeader(context, views, R.id.weather);
			bindAlert(context, views);

			applyBackground(context, views);

			views.setOnClickPendingIntent(R.id.root, PendingIntent.getBroadcast(context, 0,
					new Intent(context, LargeWidget.class)
							.setAction("net.zenmerel.widget.NOOP"),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			views.setOnClickPendingIntent(R.id.brand, openLinkPendingIntent(context, "https://news.example/"));

			if (wide) {
				// Clock padding is 40 dp from 900 dp wide and 16 dp below that, converted with the
				// display density; 16 dp at density 2.75 gives 44 px.
				int pad = (int) (((minWidth >= 900 ? 40 : 16)
						* context.getResources().getDisplayMetrics().density));
				views.setViewPadding(R.id.clock, pad, 0, pad,
						(int) (6 * context.getResources().getDisplayMetrics().density));
				views.setViewVisibility(R.id.brand_name, minWidth >= 700 ? View.VISIBLE : View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					RemoteViewsHelper.setBrandLogoWidth(views);
					RemoteViewsHelper.setBrandLogoHeight(views);
				}
			}

			views.setOnClickPendingIntent(R.id.time, clockPendingIntent(context));
			views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(
					context, 3,
					Intent.makeMainSelectorActivity(
									Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

			JSONArray hours = weather != null ? weather.optJSONArray("hours") : null;
			JSONArray days = weather != null ? weather.optJSONArray("days") : null;
			// Hourly and daily rows show only in the narrow layout, when forecast data exists and
			// it isn't folded; the foldWeather flag counts only while folding is offered.
			boolean showForecast = hasForecast && !wide && (!foldable || !prefs.getBoolean("foldWeather", false));
			int chartStyle = 0;
			// Wide layouts draw a chart instead: 560 dp or taller gets the 200 dp version with
			// daily bars, 420–559 dp the 120 dp version with stats and hours only, shorter gets
			// none.
			if (wide && weather != null && hasForecast) {
				if (maxHeight >= 560) chartStyle = 3;
				else if (maxHeight >= 420) chartStyle = 2;
			}
			views.setViewVisibility(R.id.wx_chart,
					chartStyle > 0 ? View.VISIBLE : View.GONE);
			if (chartStyle > 0) {
				// The chart takes half the width left after 28 dp of margins, minus 24 dp: 700 dp
				// gives 336 - 24 = 312 dp, or 858 px at density 2.75. The pixel width is kept at
				// least 1 because createBitmap rejects zero.
				int chartW = (minWidth - 28) / 2 - 24;
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				float width = chartW * metrics.density;
				if (Float.isNaN(width)) {
					throw new IllegalArgumentException("Cannot round NaN value.");
				}
				int bitmapWidth = Math.round(width);
				if (bitmapWidth < 1) {
					bitmapWidth = 1;
				}
				float chartHeightDp = chartStyle >= 3 ? 200 : 120;
				float height = metrics.density * chartHeightDp;
				if (Float.isNaN(height)) {
					throw new IllegalArgumentException("Cannot round NaN value.");
				}
				Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, Math.round(height), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				int textCol = context.getColor(R.color.text);
				int mutedCol = context.getColor(R.color.muted);
				int gridCol = context.getColor(R.color.divider);
				int lineCol = context.getColor(R.color.accent);
				Paint gridPaint = new Paint();
				gridPaint.setColor(gridCol);
				gridPaint.setStrokeWidth(metrics.density * 1.0F);

				// optDouble yields NaN for a missing key; NaN is turned into null so the stat
				// object stays null.
				Double feels = Double.valueOf(weather.optDouble("feels"));
				if (feels.isNaN()) feels = null;
				kotlin.Pair feelsStat = feels != null
						? new kotlin.Pair("FEELS", formatTemperature(feels))
						: null;
				Double wind = Double.valueOf(weather.optDouble("wind"));
				if (wind.isNaN()) wind = null;
				kotlin.Pair windStat = null;
				if (wind != null) {
					int mph = kotlin.math.MathKt.roundToInt(wind);
					String unit = weather.optString("windUnit");
					String dir = "";
					double windDir = weather.optDouble("windDir");
					if (!Double.isNaN(windDir)) {
						String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
						// Degrees map to eight compass points of 45° each, shifted by 22.5° so
						// each point is centered on its heading: 350 gives 372.5/45 = 8, mod 8 is
						// 0, "N"; 100 gives 2, "E".
						dir = dirs[(int) (((windDir + 22.5) / 45)) % 8];
					}
					windStat = new kotlin.Pair("WIND",
							kotlin.text.StringsKt.trim(mph + " " + unit + " " + dir).toString());
				}
				kotlin.Pair rainStat = weather.has("rain")
						? new kotlin.Pair("RAIN", weather.optInt("rain") + "%")
						: null;
				String sunset = weather.optString("sunset");
				kotlin.Pair sunsetStat = null;
				// A five-character HH:mm string becomes 12-hour time: "19:45" gives "7:45 PM" and
				// "00:10" gives "12:10 AM"; any other length leaves the stat null.
				if (sunset.length() == 5) {
					int hr = Integer.parseInt(sunset.substring(0, 2));
					sunsetStat = new kotlin.Pair("SUNSET",
							((hr % 12 == 0 ? 12 : hr % 12) + ":" + sunset.substring(3)
									+ " " + (hr < 12 ? "AM" : "PM")));
				}
				ArrayList stats = (ArrayList) kotlin.collections.CollectionsKt.listOfNotNull(new kotlin.Pair[]{feelsStat, windStat, rainStat, sunsetStat});

				// Vertical layout in dp: a divider at 1, stat labels at 15 and values at 33, a
				// divider 40 below the first (hoursY), the hourly line between 24 and 52 below
				// hoursY with hour labels at 68, then the daily band from 78 below hoursY. The 120
				// dp bitmap ends about where that daily band starts.
				float y = 1.0F * metrics.density;
				canvas.drawLine(0.0F, y, width, y, gridPaint);
				if (!stats.isEmpty()) {
					// Stats share the width in equal columns, each read as label from first and
					// value from second; columns after the first get a short divider on their
					// left edge.
					float colW = width / stats.size();
					for (int i3 = 0; i3 < stats.size(); i3++) {
						kotlin.Pair stat = (kotlin.Pair) stats.get(i3);
						String label = (String) stat.getFirst();
						String value = (String) stat.getSecond();
						float left = colW * i3;
						float x = colW / 2 + left;
						Paint labelPaint = textPaint(metrics, mutedCol, 10.0F, true);
						labelPaint.setLetterSpacing(0.08F);
						canvas.drawText(label, x, 14.0F * metrics.density + y, labelPaint);
						canvas.drawText(value, x, 32.0F * metrics.density + y,
								textPaint(metrics, textCol, 13.0F, true));
						if (i3 > 0)
							canvas.drawLine(left, 6.0F * metrics.density + y,
									left, 36.0F * metrics.density + y, gridPaint);
					}
				}
				float hoursY = 40.0F * metrics.density + y;
				canvas.drawLine(0.0F, hoursY, width, hoursY, gridPaint);

				JSONArray point = weather.optJSONArray("hours");
				// A line needs at least two hours. Each hour gets a slot of width/hourCount with
				// its point in the slot's middle: 858 px and 6 hours give step 143 and x = 71.5,
				// 214.5, and so on.
				if (point != null && point.length() > 1) {
					int hourCount = point.length();
					ArrayList<Double> temps = new ArrayList<>(hourCount);
					for (int idx = 0; idx < hourCount; idx++) {
						temps.add(point.getJSONObject(idx).optDouble("temp"));
					}
					// The values from minOrThrow and maxOrThrow serve as the lower and upper ends of the
					// scale passed to interpolateY.
					double min = kotlin.collections.CollectionsKt.minOrThrow(temps);
					double max = kotlin.collections.CollectionsKt.maxOrThrow(temps);
					float step = (width / hourCount);
					float chartTop = 24.0F * metrics.density + hoursY;
					float chartBot = 52.0F * metrics.density + hoursY;
					Path stroke = new Path();
					Path fill = new Path();
					for (int i5 = 0; i5 < temps.size(); i5++) {
						double t = temps.get(i5);
						float x = step / 2 + i5 * step;
						float py = interpolateY(max, min, chartTop, chartBot, t);
						// The fill path starts 8 dp below the chart bottom under the first point,
						// follows the line, and drops back down at the last point, so closing it
						// shades the area under the curve.
						if (i5 == 0) {
							stroke.moveTo(x, py);
							fill.moveTo(x, metrics.density * 8.0F + chartBot);
						} else
							stroke.lineTo(x, py);
						fill.lineTo(x, interpolateY(max, min, chartTop, chartBot, t));
						canvas.drawText(formatTemperature(t), x,
								interpolateY(max, min, chartTop, chartBot, t) - 8.0F * metrics.density,
								textPaint(metrics, textCol, 12.0F, true));
						canvas.drawText(point.getJSONObject(i5).optString("t"), x,
								68.0F * metrics.density + hoursY, textPaint(metrics, mutedCol, 11.0F, false));
					}
					float half = step / 2;
					fill.lineTo(step * (hourCount - 1) + half, 8.0F * metrics.density + chartBot);
					fill.close();
					Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint2.setColor(lineCol);
					// Alpha 26 of 255 makes the fill about a tenth as opaque as the line.
					paint2.setAlpha(26);
					canvas.drawPath(fill, paint2);
					Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint3.setColor(lineCol);
					paint3.setStyle(Paint.Style.STROKE);
					paint3.setStrokeWidth(2.5F * metrics.density);
					paint3.setStrokeJoin(Paint.Join.ROUND);
					paint3.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(stroke, paint3);
					Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint4.setColor(lineCol);
					for (int i7 = 0; i7 < temps.size(); i7++) {
						// Dots sit at step*i + half, the same x each line point used.
						canvas.drawCircle(step * i7 + half, interpolateY(max, min, chartTop, chartBot, temps.get(i7)),
								3.5F * metrics.density, paint4);
					}
				}
				// daysY is computed for both chart styles but only the 200 dp style draws there.
				float daysY = 78.0F * metrics.density + hoursY;
				if (chartStyle >= 3) {
					canvas.drawLine(0.0F, daysY, width, daysY, gridPaint);
					JSONArray daily = weather.optJSONArray("days");
					if (daily != null && daily.length() > 0) {
						int dayCount = daily.length();
						// Highs and lows share one list so every day's bar uses the same scale.
						ArrayList<Double> temps = new ArrayList<>();
						for (int idx = 0; idx < dayCount; idx++) {
							temps.add(daily.getJSONObject(idx).optDouble("hi"));
							temps.add(daily.getJSONObject(idx).optDouble("lo"));
						}
						double min = kotlin.collections.CollectionsKt.minOrThrow(temps);
						double max = kotlin.collections.CollectionsKt.maxOrThrow(temps);
						float step = (width / dayCount);
						float barTop = 22.0F * metrics.density + daysY;
						float barBot = 58.0F * metrics.density + daysY;
						Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						trackPaint.setColor(gridCol);
						for (int idx = 0; idx < dayCount; idx++) {
							JSONObject day = daily.getJSONObject(idx);
							float left = step * idx;
							float cx = step / 2 + left;
							canvas.drawText(day.optString("name"), cx, metrics.density * 16.0F + daysY,
									textPaint(metrics, textCol, 12.0F, true));
							// Each day draws an 8 dp wide rounded track from barTop to barBot, 36
							// dp tall, then a gradient bar from the high's y toward the low's y.
							float radius = metrics.density * 4.0F;
							float barLeft = cx - radius;
							float barRight = cx + radius;
							canvas.drawRoundRect(new RectF(barLeft, barTop, barRight, barBot), radius, radius,
									trackPaint);
							// A flat week pins both ends to the top of the track.
							double range = max - min;
							float hi;
							if (range < 0.5) {
								hi = barTop;
							} else {
								hi = (float) (barBot - (day.optDouble("hi") - min) / range * (barBot - barTop));
							}
							float lo;
							if (range < 0.5) {
								lo = barTop;
							} else {
								lo = (float) (barBot - (day.optDouble("lo") - min) / range * (barBot - barTop));
							}
							// The bar is at least 4 dp tall even when high and low coincide; a low
							// lying further down extends it, and the gradient spans that final
							// height, clamped beyond it.
							float bottom = metrics.density * 4.0F + hi;
							if (!(lo < bottom))
								bottom = lo;
							Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							barPaint.setShader(new LinearGradient(0.0F, hi, 0.0F, bottom,
									0xFFF59E0B, 0xFF3B82F6, Shader.TileMode.CLAMP));
							canvas.drawRoundRect(new RectF(barLeft, hi, barRight, bottom),
									radius, radius, barPaint);
							canvas.drawText(formatTemperature(day.optDouble("hi")) + " / "
											+ formatTemperature(day.optDouble("lo")), cx,
									74.0F * metrics.density + daysY,
									textPaint(metrics, textCol, 11.0F, false));
							if (idx > 0) {
								canvas.drawLine(left, 6.0F * metrics.density + daysY,
										left, 76.0F * metrics.density + daysY, gridPaint);
							}
						}
					}
				}
				// On Android 12+ the chart view's height is also set to the bitmap's dp height,
				// 200 or 120.
				views.setImageViewBitmap(R.id.wx_chart, bitmap);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					RemoteViewsHelper.setChartHeight(views, chartStyle >= 3 ? 200 : 120);
			}

			// The forecast fold arrow shows only with forecast data and folding offered; it
			// mirrors showForecast and broadcasts FORECAST.
			views.setViewVisibility(R.id.wx_toggle,
					hasForecast && foldable ? View.VISIBLE : View.GONE);
			views.setTextViewText(R.id.wx_toggle, showForecast ? "▾" : "▸");
			views.setOnClickPendingIntent(R.id.wx_toggle,
					broadcastAction(context, "net.zenmerel.widget.FORECAST"));
			views.setViewVisibility(R.id.forecast,
					showForecast ? View.VISIBLE : View.GONE);
			// Both rows are cleared on every render, so a folded or wide forecast leaves them
			// empty even if an earlier update filled them.
			views.removeAllViews(R.id.hours);
			views.removeAllViews(R.id.days);
			if (showForecast) {
				int i = 0;
				for (int count = hours.length(); i < count; i++) {
					JSONObject hour = hours.getJSONObject(i);
					views.addView(R.id.hours, buildForecastCell(context, hour.optString("t"),
							hour.optInt("code"), hour.optBoolean("day", true),
							formatRoundedDegrees(hour.optDouble("temp"))));
				}
				int dayIndex = 0;
				// days may be absent while hours exist; the count falls back to 0 then.
				for (int count2 = days != null ? days.length() : 0; dayIndex < count2; dayIndex++) {
					JSONObject day = days.getJSONObject(dayIndex);
					views.addView(R.id.days, buildForecastCell(context, day.optString("name"),
							day.optInt("code"), true, formatRoundedDegrees(day.optDouble("hi")) + (wide
									? "\n"
									: " / ") + formatRoundedDegrees(day.optDouble("lo"))));
				}
			}

			// Category strip: the current label plus neighbours on each side, wrapping at the
			// ends. ±1 appears from two categories and ±2 only from five, because with three
			// index-2 equals index+1 and with four index-2 equals index+2, so labels would repeat.
			ArrayList categories = FeedStore.getCategories(context);
			int at = FeedStore.getCategoryIndex(context);
			JSONObject current = (JSONObject) categories.get(at);
			int total = categories.size();
			views.setTextViewText(R.id.cat, categoryLabel(categories, at, total, 0));
			views.setTextViewText(R.id.cat_m1, total >= 2 ? categoryLabel(categories, at, total, -1) : "");
			views.setTextViewText(R.id.cat_p1, total >= 2 ? categoryLabel(categories, at, total, 1) : "");
			views.setTextViewText(R.id.cat_m2, total >= 5 ? categoryLabel(categories, at, total, -2) : "");
			views.setTextViewText(R.id.cat_p2, total >= 5 ? categoryLabel(categories, at, total, 2) : "");
			String bullet = " · ";
			String name = kotlin.text.StringsKt.substringAfter(current.optString("label"), bullet, "");
			JSONObject feed = FeedStore.getNewsEntry(context, current.optString("id"));
			JSONArray items = feed != null ? feed.optJSONArray("items") : null;
			int headlineCount = items != null ? items.length() : 0;
			// Story count reads "1 story" or "12 stories"; the "n of total" position is only added
			// when the category name is empty, and the non-empty parts go to joinToString with a
			// separator.
			String count = headlineCount > 0 ? headlineCount + " " + (headlineCount == 1
					? "story"
					: "stories") : "";
			String position = name.length() == 0 ? (at + 1) + " of " + total : "";
			List<String> parts = kotlin.collections.CollectionsKt.listOf(new String[]{name, count, position});
			ArrayList<String> filtered = new ArrayList<>();
			for (String element : parts)
				if (element.length() > 0) filtered.add(element);
			views.setTextViewText(R.id.catpos, kotlin.collections.CollectionsKt.joinToString(filtered, " · ", "", "", -1, "...", null));
			// Four targets each step the category back or forward; all targets of one direction
			// share one PendingIntent, since broadcastAction builds the same intent for them.
			int[] pointsNeg = {R.id.prev, R.id.cat_m1, R.id.cat_m2, R.id.edge_prev};
			for (int i : pointsNeg)
				views.setOnClickPendingIntent(i, broadcastAction(context, "net.zenmerel.widget.PREV"));
			int[] pointsPos = {R.id.next, R.id.cat_p1, R.id.cat_p2, R.id.edge_next};
			for (int i : pointsPos)
				views.setOnClickPendingIntent(i, broadcastAction(context, "net.zenmerel.widget.NEXT"));

			if (!wide) {
				// INVISIBLE keeps the arrow's space when folding isn't offered, so the header
				// doesn't shift; the edge arrows are dropped while the news is folded.
				views.setViewVisibility(R.id.news_toggle,
						foldable ? View.VISIBLE : View.INVISIBLE);
				views.setTextViewText(R.id.news_toggle, newsCollapsed ? "▸" : "▾");
				views.setOnClickPendingIntent(R.id.news_toggle,
						broadcastAction(context, "net.zenmerel.widget.NEWS"));
				int[] pointsNarrow = {R.id.edge_prev, R.id.edge_next};
				for (int i : pointsNarrow)
					views.setViewVisibility(i, newsCollapsed ? View.GONE : View.VISIBLE);
			}

			// quoteTotal is at least 1 so an empty or unloaded list still reserves a row, which
			// lets bindWatchlist show its placeholder instead of hiding the narrow section.
			JSONArray quoteItems = QuoteLists.getCachedItems(context, QuoteLists.loadKind(context, "marketList").id);
			int quoteTotal = quoteItems != null ? quoteItems.length() : 0;
			if (quoteTotal < 1) quoteTotal = 1;
			// Rows that fit: wide uses (maxHeight - 280 - chart height)/27, so 600 dp with the 200
			// dp chart gives 120/27 = 4. Narrow with news folded uses at least 3 and (height -
			// 300, less 150 with a forecast)/24, an unknown height counting as 600. Otherwise: 5
			// at 520 dp or unknown, 3 at 400–519, none below.
			int availableWatchRows = wide
					? Math.max(0, ((maxHeight - 280 - (chartStyle > 0 ? (chartStyle >= 3 ? 200 : 120) : 0)) / 27))
					: newsCollapsed
					? Math.max(3, (((maxHeight == 0 ? 600 : maxHeight) - 300 - (showForecast ? 150 : 0)) / 24))
					: maxHeight == 0 || maxHeight >= 520
					? 5
					: maxHeight >= 400
					? 3
					: 0;
			int displayedWatchRows = hideWatch ? 0 : Math.min(quoteTotal, availableWatchRows);
			boolean watchCollapsable = foldable;
			boolean watchCollapsed = watchCollapsable
					&& prefs.getBoolean("watchCollapsed", false);
			int displayedWatchRows2 = watchCollapsed ? 0 : displayedWatchRows;
			// Rough height of everything but headlines, in dp. The ternary binds before the
			// additions, so wide is a flat 190; narrow is 250, plus 150 for the forecast, plus 44
			// for a folded watchlist or 36 + 24 per row. Forecast and four open rows give
			// 250+150+36+96 = 532.
			int estimatedContentHeight = wide
					? 190
					: 250
					+ (showForecast ? 150 : 0)
					+ (displayedWatchRows == 0 ? 0 :
						watchCollapsed ? 44 : (36 + displayedWatchRows2 * 24));
			boolean roomy = FeedStore.getFlag(context, "roomy");
			// Unknown height shows 6 compact or 4 roomy headlines; otherwise the leftover height
			// divided by the row height (58 or 84 dp) goes to RangesKt.coerceIn with 1 and 10. Example: 700
			// dp minus 532 leaves 168, and 168/58 = 2.
			int headlineCount2 = maxHeight == 0
					? roomy ? 4 : 6
					: kotlin.ranges.RangesKt.coerceIn((maxHeight - estimatedContentHeight) / (roomy ? 84 : 58), 1, 10);

			int rowLayout = roomy
					? R.layout.row_headline_roomy
					: R.layout.row_headline;
			views.removeAllViews(R.id.headlines);
			JSONObject headlineFeed = FeedStore.getNewsEntry(context, current.optString("id"));
			JSONArray headlinesList = headlineFeed != null ? headlineFeed.optJSONArray("items") : null;
			// When more headlines exist than fit and Android 12+ is present, all of them go into a
			// scrolling list instead of a truncated column.
			boolean useHeadlineRowService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& headlinesList != null && headlinesList.length() > headlineCount2;
			views.setViewVisibility(R.id.headlines,
					useHeadlineRowService ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.headlines_list,
					useHeadlineRowService ? View.VISIBLE : View.GONE);
			// Folded news hides both headline containers, whichever one was chosen above.
			if (newsCollapsed) {
				views.setViewVisibility(R.id.headlines, View.GONE);
				views.setViewVisibility(R.id.headlines_list, View.GONE);
			} else if (useHeadlineRowService) {
				bindHeadlineList(context, views, R.id.headlines_list, headlinesList, "");
			} else if (headlinesList == null || headlinesList.length() == 0) {
				RemoteViews row = new RemoteViews(
						context.getPackageName(), rowLayout);
				row.setTextViewText(R.id.title, "Loading headlines…");
				views.addView(R.id.headlines, row);
			} else {
				int i = 0;
				int shown = Math.min(headlineCount2, headlinesList.length());
				while (i < shown) {
					JSONObject story = headlinesList.getJSONObject(i);
					RemoteViews row = new RemoteViews(
							context.getPackageName(), rowLayout);
					row.setTextViewText(R.id.meta, sourceAge(story));
					row.setTextViewText(R.id.title, story.optString("title"));
					row.setOnClickPendingIntent(R.id.row, openLinkPendingIntent(
							context, story.optString("url")));
					views.addView(R.id.headlines, row);
					i++;
				}
			}
			// Passes the capped row count for the narrow list and the uncapped room for the wide
			// grid.
			bindWatchlist(context, views, wide, displayedWatchRows, availableWatchRows, watchCollapsed, foldable);

			long updatedAt = cache.optLong("updatedAt");
			long installedCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0)
					.getLongVersionCode();
			// An update is flagged when the stored latest version code is above the installed one.
			boolean hasUpdate = prefs.getLong("latestCode", 0L) > installedCode;
			String latestName = hasUpdate
					? prefs.getString("latestName", "")
					: null;
			// A request error shows only for two minutes after statusAt; older errors are ignored.
			String status = prefs.getString("status", null);
			if (status != null
					&& System.currentTimeMillis() - prefs.getLong("statusAt", 0L)
					>= 2 * 60 * 1000L)
				status = null;
			// Data older than two hours counts as overdue; an updatedAt of 0 means never updated
			// and is never overdue.
			boolean overdue = updatedAt > 0
					&& System.currentTimeMillis() - updatedAt > 2 * 60 * 60 * 1000L;
			// Priority of the status line: recent error, available update, overdue notice, last
			// update time, then "Not updated yet".
			views.setTextViewText(R.id.updated, status != null
					? status
					: (latestName != null
							? ("Version " + latestName + " is available · tap ⚙")
							: overdue
									? ("Out of date · last updated " + formatUpdateTime(updatedAt) + " · tap ↻")
									: (updatedAt > 0
											? ("News and stocks updated " + formatUpdateTime(updatedAt))
											: "Not updated yet")));
			// The down color marks staleness only while no error message is displayed.
			views.setTextColor(R.id.updated, context.getColor(
					overdue && status == null ? R.color.down : R.color.muted));
			views.setOnClickPendingIntent(R.id.refresh,
					broadcastAction(context, "net.zenmerel.widget.REFRESH"));
			views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent(context));
			return views;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Hourly cells pass each item's day flag, defaulting to day when missing; daily cells always
	 * use day icons.
	 */
	public static final RemoteViews buildForecastCell(Context context, String top, int code, boolean day,
			String bottom) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cell_forecast);
		views.setTextViewText(R.id.cell_top, top);
		views.setImageViewResource(R.id.cell_icon, weatherIcon(code, day));
		views.setTextViewText(R.id.cell_bottom, bottom);
		return views;
	}

	/**
	 * Picks the category offset steps from index, wrapping both ways; adding total*2 keeps the sum
	 * non-negative for offsets down to -2, e.g. total 5, index 0, offset -2 gives 8 % 5 = 3.
	 */
	public static final String categoryLabel(ArrayList categories, int index, int total, int offset) {
		String label = ((JSONObject) categories.get((total * 2 + (index + offset)) % total)).optString("label");
		return kotlin.text.StringsKt.substringBefore(label, " · ", label);
	}

	/**
	 * Non-exact mode drops decimals from 10,000 up: 12345.678 gives "12,346", but "12,345.68" when
	 * exact. Grouping and decimal point follow US formatting regardless of device locale.
	 */
	public static String formatPrice(double price, boolean exact) {
		return String.format(Locale.US, !exact && price >= 10000.0 ? "%,.0f" : "%,.2f", price);
	}

	/**
	 * Up to ten headline rows for the ticker; a null array gives an empty list. Each row shows its
	 * position over the rows built, e.g. "2/10", and opens its story link.
	 */
	public static ArrayList<RemoteViews> buildTickerRows(Context context, JSONArray items, String label)
			throws JSONException {
		int count = Math.min(items != null ? items.length() : 0, 10);
		ArrayList<RemoteViews> rows = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			JSONObject story = items.getJSONObject(i);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.row_ticker);
			views.setTextViewText(R.id.meta, label + " · " + sourceAge(story));
			views.setTextViewText(R.id.index, i + 1 + "/" + count);
			views.setTextViewText(R.id.title, story.optString("title"));
			views.setOnClickPendingIntent(R.id.row, openLinkPendingIntent(context, story.optString("url")));
			rows.add(views);
		}
		return rows;
	}

	public static PendingIntent openLinkPendingIntent(Context context, String url) {
		return PendingIntent.getActivity(context, 0,
				linkIntent(context,
						!url.startsWith("https://") && !url.startsWith("http://") ? "https://news.example" : url),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Site links go to siteIntent; others open in the default viewer when browserLinks is set,
	 * otherwise in ReaderActivity with the URL as its data.
	 */
	public static Intent linkIntent(Context c, String url) {
		if (url.startsWith("https://news.example")) {
			return siteIntent(c, url);
		}
		if (c.getSharedPreferences("hn", Context.MODE_PRIVATE).getBoolean("browserLinks", false)) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return new Intent(c, ReaderActivity.class).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Finds the app that handles SHOW_ALARMS and launches its main screen; if nothing resolves, or
	 * that app has no launch intent, the bare SHOW_ALARMS intent is used.
	 */
	public static PendingIntent clockPendingIntent(Context context) {
		ResolveInfo info = context.getPackageManager()
				.resolveActivity(new Intent("android.intent.action.SHOW_ALARMS"), 0);
		ActivityInfo activityInfo;
		String packageName;
		if (info != null && (activityInfo = info.activityInfo) != null) {
			packageName = activityInfo.packageName;
		} else {
			packageName = null;
		}
		Intent launchIntent;
		if (packageName == null
				|| (launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName)) == null) {
			launchIntent = new Intent("android.intent.action.SHOW_ALARMS");
		}
		return PendingIntent.getActivity(context, 2, launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The symbol is URI-encoded into the quote page query, so "^X" becomes "%5EX"; distinct
	 * symbols make distinct data, so the shared request code 0 doesn't merge them.
	 */
	public static PendingIntent quotePendingIntent(Context context, String symbol) {
		return PendingIntent.getActivity(context, 0,
				new Intent(context, ReaderActivity.class)
						.setData(Uri.parse("https://news.example/widget?w=quote&s=" + Uri.encode(symbol)))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent settingsPendingIntent(Context context) {
		return PendingIntent.getActivity(context, 0,
				new Intent(context, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds "source · age": under an hour shows minutes, at least 1 even for future times; under
	 * a day shows whole hours (90 minutes gives "1h"); otherwise whole days (3000 minutes gives
	 * "2d"). A missing or zero time leaves just the source.
	 */
	public static String sourceAge(JSONObject story) {
		long time = story.optLong("t");
		String source = story.optString("source");
		String age;
		if (time > 0L) {
			long minutes = (System.currentTimeMillis() - time) / 60000;
			age = " · " + (minutes < 60L ? Math.max(1L, minutes) + "m"
					: minutes < 1440L ? minutes / 60 + "h" : minutes / 1440 + "d");
		} else {
			age = "";
		}
		return source + age;
	}

	/**
	 * Shows only the time when the stamp falls on today's calendar date in the default time zone,
	 * otherwise prefixes the weekday, as in "Tue 7:05 PM".
	 */
	public static String formatUpdateTime(long time) {
		DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String pattern = dayFormat.format(new Date(time)).equals(dayFormat.format(new Date()))
				? "h:mm a"
				: "EEE h:mm a";
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	/**
	 * Fills place, condition, icon, temperature and high/low from the saved config and the cached
	 * weather. Without a saved config a built-in default with an empty place is used, so the
	 * header reads "Tap to set up" and a tap opens setup instead of the weather page.
	 */
	public static void bindWeatherHeader(Context c, RemoteViews views, int clickTarget) throws JSONException {
		String config = c.getSharedPreferences("hn", Context.MODE_PRIVATE).getString("config", null);
		String json = config == null
				? "{\"place\":\"\",\"symbols\":[],\"cats\":[\n      {\"id\":\"national\",\"label\":\"NATIONAL\",\"feeds\":[\n        {\"name\":\"NPR\",\"rss\":\"https://feeds.npr.org/1001/rss.xml\"},\n        {\"name\":\"CBS News\",\"rss\":\"https://www.cbsnews.com/latest/rss/main\"}]},\n      {\"id\":\"international\",\"label\":\"INTERNATIONAL\",\"feeds\":[\n        {\"name\":\"DW\",\"rss\":\"https://rss.dw.com/rdf/rss-en-all\"},\n        {\"name\":\"The Guardian\",\"rss\":\"https://www.theguardian.com/world/rss\"}]}]}"
				: config;
		String place = kotlin.text.StringsKt.replace(new JSONObject(json).optString("place"), ", US-", ", ", false);
		String cache = c.getSharedPreferences("hn", Context.MODE_PRIVATE).getString("cache", "{}");
		JSONObject weather = new JSONObject(cache).optJSONObject("weather");
		views.setTextViewText(R.id.place, place.length() == 0 ? "Tap to set up" : place);
		long at;
		if (weather != null) {
			at = weather.optLong("at");
		} else {
			at = 0L;
		}
		// Condition text is empty when nothing is set up, a loading note while no weather is
		// cached, and gains an "as of" time once the reading is more than two hours (7200000 ms)
		// old.
		views.setTextViewText(R.id.cond,
				weather == null ? place.length() == 0 ? "" : "Loading…"
						: at > 0L && System.currentTimeMillis() - at > 7200000L
						? conditionText(weather.optInt("code")) + " · as of " + formatUpdateTime(at)
						: conditionText(weather.optInt("code")));
		// Resource 0 clears the icon when no weather is cached.
		views.setImageViewResource(R.id.icon,
				weather != null ? weatherIcon(weather.optInt("code"), weather.optBoolean("day", true)) : 0);
		views.setTextViewText(R.id.temp, weather != null ? formatRoundedDegrees(weather.optDouble("temp")) : "--");
		views.setTextViewText(R.id.hilo,
				weather != null
						? formatRoundedDegrees(weather.optDouble("hi")) + " / "
								+ formatRoundedDegrees(weather.optDouble("lo"))
						: "");
		views.setOnClickPendingIntent(clickTarget,
				place.length() == 0 ? settingsPendingIntent(c) : openLinkPendingIntent(c, "https://news.example/weather"));
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site and the cast is erased, so the
		// original throwable, checked or not, is thrown unchanged; the method never returns
		// normally.
		throw (T) thrown;
	}

}
