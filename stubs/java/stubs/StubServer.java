/*
 * Stand-in for every server the app calls, since none can be reached here. One HTTP server on
 * 127.0.0.1 takes the original host as the first path segment (HttpsRouting sends it so) and
 * answers each endpoint in the shape the app parses, computed from the request, the clock and the
 * small tables in stubs/data: the site's sync store, the feeds host (data files and the finance
 * proxy), the RSS proxy, quotes, the update check, forecast, geocoding, alerts, ZIP codes and
 * reverse geocoding.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** The answer to one request: status, content type and body. */
    record Reply(int status, String type, String body) {
        static Reply json(Object body) {
            return new Reply(200, "application/json", body.toString());
        }

        static Reply notFound() {
            return new Reply(404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Path data;
    /** Sync entries by id: {auth, rev, iv, data}. */
    final Map<String, JSONObject> syncEntries = new ConcurrentHashMap<>();

    public StubServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            reply = route(host, rest, query(uri.getRawQuery()), body);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    Reply route(String host, String path, Map<String, String> q, String body) throws Exception {
        switch (host) {
            case "news-site.example":
                return path.equals("/v1/sync") ? sync(new JSONObject(body)) : Reply.notFound();
            case "feeds.example":
                if (path.startsWith("/data/") && Files.isRegularFile(data.resolve(path.substring(6))))
                    return new Reply(200, "application/json", Files.readString(data.resolve(path.substring(6))));
                return path.equals("/v1/rss/raw") ? finance(URI.create(q.get("url"))) : Reply.notFound();
            case "rssproxy.example":
                return path.equals("/v1/rss/raw") ? feed(q.get("url")) : Reply.notFound();
            case "quotes.example":
                return path.equals("/v1/stocks/quotes") ? quotes(q.get("symbols")) : Reply.notFound();
            case "app-updates.example":
                return path.equals("/assets/widget-app/version.json") ? version() : Reply.notFound();
            case "api.open-meteo.com":
                return path.equals("/v1/forecast") ? forecast(q) : Reply.notFound();
            case "geocoding-api.open-meteo.com":
                return path.equals("/v1/search") ? geocode(q.get("name"), Integer.parseInt(q.getOrDefault("count", "10"))) : Reply.notFound();
            case "api.weather.gov":
                return path.equals("/alerts/active") ? alerts(q.get("point")) : Reply.notFound();
            case "api.zippopotam.us":
                return path.startsWith("/us/") ? zip(path.substring(4)) : Reply.notFound();
            case "api.bigdatacloud.net":
                return path.equals("/data/reverse-geocode-client")
                        ? reverse(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))) : Reply.notFound();
            default:
                return Reply.notFound();
        }
    }

    // ── news-site.example/v1/sync ──

    /**
     * "put" stores an encrypted bundle under an id and raises its rev (a known id needs its auth);
     * "get" answers 404 for an unknown id or a wrong auth, "same" when since is the stored rev,
     * else the rev, iv and data.
     */
    public Reply sync(JSONObject request) throws Exception {
        String id = request.optString("id");
        String auth = request.optString("auth");
        JSONObject entry = syncEntries.get(id);
        if (request.optString("op").equals("put")) {
            if (entry != null && !entry.optString("auth").equals(auth)) return new Reply(403, "application/json", "{\"error\":\"auth\"}");
            int rev = entry == null ? 1 : entry.optInt("rev") + 1;
            syncEntries.put(id, new JSONObject().put("auth", auth).put("rev", rev)
                    .put("iv", request.optString("iv")).put("data", request.optString("data")));
            return Reply.json(new JSONObject().put("rev", rev));
        }
        if (entry == null || !entry.optString("auth").equals(auth)) return Reply.notFound();
        if (request.optInt("since", -1) == entry.optInt("rev")) {
            return Reply.json(new JSONObject().put("rev", entry.optInt("rev")).put("same", true));
        }
        return Reply.json(new JSONObject().put("rev", entry.optInt("rev"))
                .put("iv", entry.optString("iv")).put("data", entry.optString("data")));
    }

    // ── symbols and the quote model ──

    JSONArray table(String name) throws Exception {
        return new JSONArray(Files.readString(data.resolve(name)));
    }

    static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /** A price that drifts around the symbol's base from day to day, the same all day. */
    static double price(JSONObject symbol, long day) {
        double phase = Math.floorMod(symbol.optString("symbol").hashCode(), 1000) / 100.0;
        return round2(symbol.optDouble("base") * (1 + 0.06 * Math.sin(phase + day * 0.7)));
    }

    static double changePercent(JSONObject symbol) {
        double before = price(symbol, today() - 1);
        return (price(symbol, today()) - before) / before * 100;
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    Reply quotes(String symbols) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray table = table("symbols.json");
        for (String wanted : symbols == null ? new String[0] : symbols.split(",")) {
            for (int i = 0; i < table.length(); i++) {
                JSONObject symbol = table.getJSONObject(i);
                if (!symbol.optString("symbol").equals(wanted)) continue;
                double now = price(symbol, today());
                double before = price(symbol, today() - 1);
                out.put(wanted, new JSONObject().put("price", now).put("change", round2(now - before))
                        .put("changePercent", round2((now - before) / before * 100)));
            }
        }
        return Reply.json(new JSONObject().put("quotes", out));
    }

    /** The finance search, trending list and the three screeners, all from the symbol table. */
    Reply finance(URI inner) throws Exception {
        Map<String, String> q = query(inner.getRawQuery());
        JSONArray table = table("symbols.json");
        List<JSONObject> symbols = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) symbols.add(table.getJSONObject(i));
        if (inner.getPath().endsWith("/finance/search")) {
            String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (JSONObject s : symbols) {
                if (found.length() >= Integer.parseInt(q.getOrDefault("quotesCount", "10"))) break;
                if (!text.isEmpty() && (s.optString("symbol").toLowerCase(Locale.ROOT).startsWith(text)
                        || s.optString("name").toLowerCase(Locale.ROOT).contains(text))) {
                    found.put(new JSONObject().put("symbol", s.optString("symbol")).put("shortname", s.optString("name"))
                            .put("longname", s.optString("name")).put("exchDisp", s.optString("exchange")));
                }
            }
            return Reply.json(new JSONObject().put("quotes", found));
        }
        String screen = inner.getPath().contains("/trending/") ? "trending" : q.getOrDefault("scrIds", "");
        Comparator<JSONObject> order;
        switch (screen) {
            case "day_gainers":
                symbols.removeIf(s -> changePercent(s) <= 0);
                order = Comparator.comparingDouble(s -> -changePercent(s));
                break;
            case "day_losers":
                symbols.removeIf(s -> changePercent(s) >= 0);
                order = Comparator.comparingDouble(StubServer::changePercent);
                break;
            case "most_actives":
                order = Comparator.comparingDouble(s -> -Math.abs(changePercent(s)) * s.optDouble("base"));
                break;
            case "trending":
                order = Comparator.comparingDouble(s -> -Math.abs(changePercent(s)));
                break;
            default:
                return Reply.notFound();
        }
        symbols.sort(order);
        JSONArray quotes = new JSONArray();
        for (JSONObject s : symbols.subList(0, Math.min(symbols.size(), Integer.parseInt(q.getOrDefault("count", "10"))))) {
            quotes.put(new JSONObject().put("symbol", s.optString("symbol")).put("shortName", s.optString("name")));
        }
        return Reply.json(new JSONObject().put("finance", new JSONObject()
                .put("result", new JSONArray().put(new JSONObject().put("quotes", quotes)))));
    }

    // ── rssproxy.example ──

    static final String[] SUBJECTS = {"City council", "School board", "Storm cleanup", "The new bridge", "Farmers market",
            "River trail", "Transit plan", "Budget vote", "Public library", "Hospital wing", "A tech startup", "The home team"};
    static final String[] ACTIONS = {"wins approval", "is delayed again", "draws a crowd", "opens this week",
            "faces review", "gets more funding", "is rethought", "sets a record"};

    /**
     * Six stories for the feed URL, made from the URL and the current hour, dated back from now;
     * an Atom feed when the URL names atom, else RSS 2.0. A quote feed (s=...) writes about its
     * symbols.
     */
    Reply feed(String url) throws Exception {
        URI uri = URI.create(url);
        String[] symbols = query(uri.getRawQuery()).getOrDefault("s", "").split(",");
        boolean atom = url.toLowerCase(Locale.ROOT).contains("atom");
        long hour = System.currentTimeMillis() / 3600000;
        StringBuilder xml = new StringBuilder(atom
                ? "<?xml version=\"1.0\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + uri.getHost() + "</title>\n"
                : "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>" + uri.getHost() + "</title>\n");
        for (int i = 0; i < 6; i++) {
            int seed = Math.floorMod((url + "#" + i + "@" + hour).hashCode(), 1 << 20);
            String subject = symbols[0].isEmpty() ? SUBJECTS[seed % SUBJECTS.length] : symbols[i % symbols.length] + " shares";
            String title = subject + " " + ACTIONS[(seed / 16) % ACTIONS.length] + (i == 2 ? " &amp; more" : "");
            String link = "https://" + uri.getHost() + "/story/" + Integer.toHexString(seed);
            ZonedDateTime when = Instant.now().minus(i * 41L + 3, ChronoUnit.MINUTES).atZone(ZoneOffset.UTC);
            xml.append(atom
                    ? "<entry><title>" + title + "</title><link href=\"" + link + "\"/><updated>"
                            + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(when) + "</updated></entry>\n"
                    : "<item><title>" + title + "</title><link>" + link + "</link><pubDate>"
                            + DateTimeFormatter.RFC_1123_DATE_TIME.format(when) + "</pubDate></item>\n");
        }
        xml.append(atom ? "</feed>" : "</channel></rss>");
        return new Reply(200, atom ? "application/atom+xml" : "application/rss+xml", xml.toString());
    }

    // ── app-updates.example ──

    Reply version() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(data.resolve("version.properties").toFile())) {
            settings.load(in);
        }
        return Reply.json(new JSONObject().put("versionCode", Long.parseLong(settings.getProperty("versionCode")))
                .put("versionName", settings.getProperty("versionName")));
    }

    // ── api.open-meteo.com ──

    /** Temperature in °C at a place and local time: a season by latitude, a day curve and a daily offset. */
    static double celsius(double lat, double lon, LocalDateTime at) {
        double season = -Math.cos(2 * Math.PI * (at.getDayOfYear() - 15) / 365.0) * Math.signum(lat);
        double daily = 5 * Math.sin(2 * Math.PI * (at.getHour() - 9) / 24.0);
        double noise = Math.floorMod((at.toLocalDate() + "" + lat + lon).hashCode(), 60) / 10.0 - 3;
        return 27 - 0.4 * Math.abs(lat) + 12 * season + daily + noise;
    }

    static final int[] CODES = {0, 1, 2, 3, 45, 53, 61, 63, 80, 95, 2, 1};

    static int code(double lat, double lon, LocalDate day, double tempC) {
        int code = CODES[Math.floorMod((day + "/" + lat + "/" + lon).hashCode(), CODES.length)];
        // Rain falls as snow below freezing.
        return tempC < 0 && code >= 53 && code != 95 ? (code == 63 ? 73 : 71) : code;
    }

    static double unit(double celsius, boolean fahrenheit) {
        return Math.round((fahrenheit ? celsius * 9 / 5 + 32 : celsius) * 10) / 10.0;
    }

    Reply forecast(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(q.get("latitude"));
        double lon = Double.parseDouble(q.get("longitude"));
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        boolean mph = "mph".equals(q.get("wind_speed_unit"));
        // timezone=auto: the place's local time, one hour for every 15 degrees of longitude.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours((int) Math.round(lon / 15))).truncatedTo(ChronoUnit.HOURS);
        double nowC = celsius(lat, lon, now);
        double windKmh = 5 + Math.floorMod((now.toLocalDate() + "w" + lat).hashCode(), 25);
        // is_day here is simply 7:00 to 19:00 local time, whereas Open-Meteo reflects the actual
        // daylight at the place.
        JSONObject current = new JSONObject().put("temperature_2m", unit(nowC, fahrenheit))
                .put("weather_code", code(lat, lon, now.toLocalDate(), nowC))
                .put("is_day", now.getHour() >= 7 && now.getHour() < 19 ? 1 : 0)
                .put("apparent_temperature", unit(nowC - windKmh / 10, fahrenheit))
                .put("wind_speed_10m", Math.round(mph ? windKmh / 1.609 : windKmh))
                .put("wind_direction_10m", Math.floorMod((now.toLocalDate() + "d" + lon).hashCode(), 360));
        JSONArray times = new JSONArray(), temps = new JSONArray(), codes = new JSONArray(), day = new JSONArray(), rain = new JSONArray();
        for (int h = 0; h < Integer.parseInt(q.getOrDefault("forecast_hours", "7")); h++) {
            LocalDateTime at = now.plusHours(h);
            double c = celsius(lat, lon, at);
            int code = code(lat, lon, at.toLocalDate(), c);
            times.put(at.toString());
            temps.put(unit(c, fahrenheit));
            codes.put(code);
            day.put(at.getHour() >= 7 && at.getHour() < 19 ? 1 : 0);
            rain.put(code >= 51 ? 60 + code % 30 : code % 20);
        }
        JSONObject hourly = new JSONObject().put("time", times).put("temperature_2m", temps).put("weather_code", codes)
                .put("is_day", day).put("precipitation_probability", rain);
        JSONArray dates = new JSONArray(), dayCodes = new JSONArray(), highs = new JSONArray(), lows = new JSONArray(), sunsets = new JSONArray();
        for (int d = 0; d < Integer.parseInt(q.getOrDefault("forecast_days", "6")); d++) {
            LocalDate date = now.toLocalDate().plusDays(d);
            double high = celsius(lat, lon, date.atTime(15, 0));
            double low = celsius(lat, lon, date.atTime(3, 0));
            dates.put(date.toString());
            dayCodes.put(code(lat, lon, date, high));
            highs.put(unit(high, fahrenheit));
            lows.put(unit(low, fahrenheit));
            // Sunset here depends only on the date and the hemisphere, swinging 90 minutes around
            // 18:00, whereas Open-Meteo gives the real sunset for the coordinates.
            int sunsetMinutes = 18 * 60 + (int) (90 * Math.sin(2 * Math.PI * (date.getDayOfYear() - 80) / 365.0) * Math.signum(lat));
            sunsets.put(date.atTime(sunsetMinutes / 60, sunsetMinutes % 60).toString());
        }
        JSONObject daily = new JSONObject().put("time", dates).put("weather_code", dayCodes).put("temperature_2m_max", highs)
                .put("temperature_2m_min", lows).put("sunset", sunsets);
        // Open-Meteo's response also carries fields such as timezone, elevation and the units for
        // each block; this stub sends only the coordinates and the current, hourly and daily
        // blocks.
        return Reply.json(new JSONObject().put("latitude", lat).put("longitude", lon).put("current", current)
                .put("hourly", hourly).put("daily", daily));
    }

    // ── places: geocoding, ZIP codes, reverse geocoding; alerts ──

    static String country(JSONObject place) {
        return place.optString("country", "United States");
    }

    Reply geocode(String name, int count) throws Exception {
        JSONArray places = table("places.json");
        JSONArray results = new JSONArray();
        String wanted = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < places.length() && results.length() < count; i++) {
            JSONObject p = places.getJSONObject(i);
            if (wanted.isEmpty() || !p.optString("name").toLowerCase(Locale.ROOT).startsWith(wanted)) continue;
            // Open-Meteo's geocoding results also carry fields such as id, elevation and timezone.
            // This stub gives only these fields, and only for names in its own table that start
            // with the query.
            results.put(new JSONObject().put("name", p.optString("name")).put("latitude", p.optDouble("lat"))
                    .put("longitude", p.optDouble("lon")).put("country_code", p.optString("countryCode", "US"))
                    .put("country", country(p)).put("admin1", p.optString("stateName")));
        }
        // Like the real service, no matches means no "results" key at all.
        return Reply.json(results.length() == 0 ? new JSONObject() : new JSONObject().put("results", results));
    }

    Reply zip(String code) throws Exception {
        JSONArray places = table("places.json");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (!p.optString("zip").isEmpty() && p.optString("zip").equals(code)) {
                return Reply.json(new JSONObject().put("post code", code).put("country", country(p)).put("places", new JSONArray()
                        .put(new JSONObject().put("place name", p.optString("name")).put("state", p.optString("stateName"))
                                .put("state abbreviation", p.optString("state"))
                                .put("latitude", String.valueOf(p.optDouble("lat"))).put("longitude", String.valueOf(p.optDouble("lon"))))));
            }
        }
        return new Reply(404, "application/json", "{}");
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The nearest town within 40 km names the point; farther out the names are empty. */
    Reply reverse(double lat, double lon) throws Exception {
        JSONArray places = table("places.json");
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (km(lat, lon, p.optDouble("lat"), p.optDouble("lon")) < 40
                    && (best == null || km(lat, lon, p.optDouble("lat"), p.optDouble("lon")) < km(lat, lon, best.optDouble("lat"), best.optDouble("lon")))) {
                best = p;
            }
        }
        JSONObject out = new JSONObject().put("latitude", lat).put("longitude", lon).put("localityLanguageRequested", "en");
        if (best == null) {
            return Reply.json(out.put("city", "").put("locality", "").put("countryCode", "").put("countryName", "")
                    .put("principalSubdivision", "").put("principalSubdivisionCode", ""));
        }
        String countryCode = best.optString("countryCode", "US");
        return Reply.json(out.put("city", best.optString("name")).put("locality", best.optString("name"))
                .put("countryCode", countryCode).put("countryName", country(best))
                .put("principalSubdivision", best.optString("stateName"))
                .put("principalSubdivisionCode", best.optString("state").isEmpty() ? "" : countryCode + "-" + best.optString("state")));
    }

    Reply alerts(String point) throws Exception {
        String[] parts = point.split(",");
        double lat = Double.parseDouble(parts[0]), lon = Double.parseDouble(parts[1]);
        JSONArray areas = table("alerts.json");
        JSONArray features = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (km(lat, lon, area.optDouble("lat"), area.optDouble("lon")) <= area.optDouble("radiusKm")) {
                // api.weather.gov gives each alert feature many more properties, such as a
                // headline and an area description, and may give geometry; this stub gives only
                // the event and the severity.
                features.put(new JSONObject().put("type", "Feature").put("properties", new JSONObject()
                        .put("event", area.optString("event")).put("severity", area.optString("severity"))));
            }
        }
        return Reply.json(new JSONObject().put("type", "FeatureCollection").put("features", features));
    }
}
