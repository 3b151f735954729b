/*
 * Fetches and shapes the data a widget shows: active weather alerts, a compact forecast, stock
 * quotes and merged news headlines from RSS or Atom feeds. Every network method goes through
 * fetchUrl, which blocks and throws IOException on any status other than 200, so callers must run
 * these off the main thread and handle failures. Feed fetching starts one thread per feed and
 * waits for all of them. findItems, extractTag and stripHtml read feed XML with regexes rather
 * than a parser, and results come back as org.json objects.
 */
package app.widget

import android.text.Html
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Collections
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object FeedUtils {
    /**
     * DOT_MATCHES_ALL lets a match span lines, which feed items usually do; itemRegex, linkRegex
     * and extractTag share these options.
     */
    val regexOptions = linkedSetOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    /**
     * The backreference makes <item> close only with </item> and <entry> only with </entry>, and
     * the lazy .*? stops at the first close so neighbouring items stay separate; [\s>] keeps
     * <items> from matching.
     */
    val itemRegex = Regex("<(item|entry)[\\s>].*?</\\1\\s*>", regexOptions)
    val linkRegex = Regex("<link[^>]*href=[\"']([^\"']+)[\"']", regexOptions)
    /**
     * Matches named, decimal and hex entities; stripHtml uses it to decide whether a second
     * decoding pass is needed.
     */
    val entityRegex = Regex("&(#\\d+|#x[0-9a-f]+|[a-z]+);", RegexOption.IGNORE_CASE)

    @JvmStatic fun fetchUrl(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Each timeout is 8 seconds and ends the call with an exception.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "happening-now-widget/1.0 (Android)")
        try {
            // Even another 2xx code throws here; finally still disconnects.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    // Most severe active weather.gov alert event at the location, or "" when there is none
    @JvmStatic fun fetchAlert(w: JSONObject): String {
        if (!w.has("lat")) return ""
        // Locale.US forces a dot as the decimal separator, giving four decimals per coordinate,
        // e.g. "40.7128,-74.0060".
        val point = String.format(Locale.US, "%.4f,%.4f", w.getDouble("lat"), w.getDouble("lon"))
        val features = JSONObject(fetchUrl("https://api.weather.gov/alerts/active?point=$point"))
            .optJSONArray("features") ?: return ""
        val ranks = listOf("Extreme", "Severe", "Moderate", "Minor")
        val props = (0 until features.length()).map { features.getJSONObject(it).getJSONObject("properties") }
        // unknown severities rank after all known ones
        val worst = props.minByOrNull { p -> ranks.indexOf(p.optString("severity")).let { if (it < 0) ranks.size else it } }
        return worst?.optString("event") ?: ""
    }

    // current conditions, the next hours and the coming days in the weather's own unit prefs — one open-meteo call
    @JvmStatic fun fetchForecast(w: JSONObject): JSONObject? {
        if (!w.has("lat")) return null
        val tu = w.optString("tempUnit", "fahrenheit")
        // Only "celsius" gives km/h; any other or missing tempUnit falls back to mph.
        val wu = if (w.optString("tempUnit") == "celsius") "kmh" else "mph"
        val qs = "current=temperature_2m,weather_code,is_day,apparent_temperature,wind_speed_10m,wind_direction_10m" +
                "&hourly=temperature_2m,weather_code,is_day,precipitation_probability&forecast_hours=7" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min,sunset&forecast_days=6" +
                "&temperature_unit=$tu&wind_speed_unit=$wu&timezone=auto"
        val text = fetchUrl("https://api.open-meteo.com/v1/forecast?latitude=${w.getDouble("lat")}&longitude=${w.getDouble("lon")}&$qs")
        val j = JSONObject(text)
        val c = j.getJSONObject("current"); val d = j.getJSONObject("daily")
        // Index 0 of the daily arrays is today, so hi and lo are today's; "at" stamps the fetch
        // time.
        val fc = JSONObject().put("temp", c.getDouble("temperature_2m")).put("code", c.getInt("weather_code"))
            .put("day", (c.optInt("is_day", 1) == 1)).put("at", System.currentTimeMillis())
            .put("hi", d.getJSONArray("temperature_2m_max").getDouble(0))
            .put("lo", d.getJSONArray("temperature_2m_min").getDouble(0))
        if (c.has("apparent_temperature")) fc.put("feels", c.getDouble("apparent_temperature"))
        if (c.has("wind_speed_10m")) fc.put("wind", c.getDouble("wind_speed_10m"))
            .put("windDir", c.optDouble("wind_direction_10m"))
            .put("windUnit", if (w.optString("tempUnit") == "celsius") "km/h" else "mph")
        // Hourly index 0 is the current hour; if the array is missing, "rain" is simply left out.
        runCatching { fc.put("rain", j.getJSONObject("hourly").getJSONArray("precipitation_probability").getInt(0)) }
        // today's sunset as "HH:mm"
        runCatching {
            // Characters 11 to 16 of an ISO local date-time "yyyy-MM-ddTHH:mm" are the HH:mm part.
            val ss = d.optJSONArray("sunset")?.getString(0)?.substring(11, 16)
            if (ss != null) fc.put("sunset", ss)
        }
        runCatching {   // next 6 hours (labels like "3p"), temp + weather code + day flag
            val h = j.getJSONObject("hourly"); val times = h.getJSONArray("time"); val hours = JSONArray()
            // Starts at 1 to skip the current hour; forecast_hours=7 leaves at most 6 entries.
            for (i in 1 until minOf(7, times.length())) {
                val ti = times.getString(i).substring(11, 13).toInt()
                // 15 becomes "3p", 0 becomes "12a", 12 becomes "12p".
                hours.put(JSONObject().put("t", "${if (ti % 12 == 0) 12 else ti % 12}${if (ti < 12) "a" else "p"}")
                    .put("temp", h.getJSONArray("temperature_2m").getDouble(i))
                    .put("code", h.getJSONArray("weather_code").getInt(i))
                    .put("day", h.getJSONArray("is_day").getInt(i) == 1))
            }
            val days = JSONArray()
            // Today is skipped because its hi and lo are already top-level, leaving up to 5 days.
            for (i in 1 until minOf(6, d.getJSONArray("time").length())) {
                days.put(JSONObject()
                    .put("name", LocalDate.parse(d.getJSONArray("time").getString(i))
                        .dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US))
                    .put("code", d.getJSONArray("weather_code").getInt(i))
                    .put("hi", d.getJSONArray("temperature_2m_max").getDouble(i))
                    .put("lo", d.getJSONArray("temperature_2m_min").getDouble(i)))
            }
            // Set only if the whole block succeeded, so one bad array drops both hours and days.
            fc.put("hours", hours).put("days", days)
        }
        return fc
    }

    // → {sym,price,chg,pct}
    @JvmStatic fun fetchStockQuotes(syms: JSONArray): JSONArray {
        // An empty list returns without a network request.
        val out = JSONArray(); if (syms.length() == 0) return out
        val list = (0 until syms.length()).map { syms.getString(it) }
        val q = URLEncoder.encode(list.joinToString(","), "UTF-8")
        val quotes = JSONObject(fetchUrl("https://quotes.example/v1/stocks/quotes?symbols=$q")).getJSONObject("quotes")
        for (s in list) {
            // Symbols missing from the response or lacking a price are skipped, so the output may
            // be shorter; order follows the input.
            val o = quotes.optJSONObject(s) ?: continue
            if (!o.has("price")) continue
            out.put(JSONObject().put("sym", s).put("price", o.getDouble("price"))
                .put("chg", o.optDouble("change", 0.0)).put("pct", o.optDouble("changePercent", 0.0)))
        }
        return out
    }

    // Concurrent fetch of all feeds in a category, merged, duplicate titles dropped, capped at 30. Blocks until every feed is done.
    @JvmStatic fun fetchCategoryItems(category: JSONObject, limit: Int): JSONArray {
        val feeds = category.getJSONArray("feeds")
        // Synchronized because every feed thread appends to it at once.
        val all = Collections.synchronizedList(mutableListOf<JSONObject>())
        val ts = (0 until feeds.length()).map {
            // runCatching keeps a failing feed from affecting the rest; it just adds nothing.
            thread { runCatching { RssFetchTask(feeds, it, all, limit).invoke() } }
        }
        ts.forEach { it.join() }
        val out = JSONArray()
        // distinctBy keeps the first copy added, which depends on thread timing; items with time 0
        // sort last, and the cap of 30 applies regardless of limit.
        all.distinctBy { it.getString("title") }.sortedByDescending { it.getLong("t") }
            .take(30).forEach { out.put(it) }
        return out
    }

    // ── Regex / tiny XML helpers ──────────
    @JvmStatic fun findItems(xml: String, source: String, limit: Int): List<JSONObject> =
        itemRegex.findAll(xml).mapNotNull { m ->
            val block = m.value
            // Items without a usable title are dropped.
            val title = extractTag(block, "title")?.let { stripHtml(it) }
            if (title.isNullOrEmpty()) return@mapNotNull null
            // RSS puts the link in the tag body, Atom in an href attribute
            val link = extractTag(block, "link")?.let { stripHtml(it) }?.takeIf { it.isNotEmpty() }
                ?: linkRegex.find(block)?.groupValues?.get(1) ?: ""
            // pubDate is the RSS field, updated and published the Atom ones.
            val date = extractTag(block, "pubDate") ?: extractTag(block, "updated") ?: extractTag(block, "published")
            // Tries RFC 1123 first, then ISO-8601; an unparseable or missing date becomes 0.
            val time = date?.trim()?.let { ds ->
                runCatching { ZonedDateTime.parse(ds, DateTimeFormatter.RFC_1123_DATE_TIME) }
                    .recoverCatching { ZonedDateTime.parse(ds) }
                    .getOrNull()?.toInstant()?.toEpochMilli()
            } ?: 0L
            JSONObject().put("title", title).put("url", link).put("source", source).put("t", time)
        }.toList().sortedByDescending { it.getLong("t") }.take(limit)

    // Body of the first <tag ...>...</tag> in the text, or null
    fun extractTag(xml: String, tag: String): String? =
        Regex("<$tag(?:\\s[^>]*)?>(.*?)</$tag\\s*>", regexOptions).find(xml)?.groupValues?.get(1)

    fun stripHtml(s: String): String {
        // Removing the CDATA markers lets the wrapped text be decoded like the rest.
        var t = s.replace("<![CDATA[", "").replace("]]>", "")
        // Handles double encoding: &amp;lt; decodes to &lt; and then to <.
        repeat(2) {
            // decode once, and a second time only if entities are still left
            if (it != 0 && !entityRegex.containsMatchIn(t)) return@repeat
            t = Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY).toString()
        }
        // Collapses newlines and runs of spaces to a single space.
        return t.replace(Regex("\\s+"), " ").trim()
    }

}
