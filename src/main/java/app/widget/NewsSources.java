/*
 * Builds the news widget's category payload and supports its place and ticker pickers by querying
 * remote JSON services. buildSources is the centre: it reads the categories already in a base
 * payload, optionally geocodes its place, and fetches station, default-source and topic lists to
 * assemble sections in a fixed order: local, regional, national, international, then topics.
 * buildSection turns raw source entries into one section, parseEntries pulls entry arrays out of
 * the fetched documents, and STATE_NAMES links two-letter state codes and full names for every
 * lookup. searchPlaces, reverseGeocode and parsePlace all yield PlaceLabel values, and every fetch
 * goes through fetchJson, which rethrows any failure unchecked.
 */
package app.widget;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the `cats`/`place`/`lat`/`lon` payload: LOCAL/REGIONAL sections from the place's state
 * stations, NATIONAL/INTERNATIONAL from the default news sources, and the selected topic sections. */
public final class NewsSources {

    /**
     * Any network or parse failure, checked or not, reaches the caller unchanged but undeclared,
     * so callers such as reverseGeocode need no throws clause.
     */
    public static JSONObject fetchJson(String url) {
        try {
            return new JSONObject(FeedUtils.fetchUrl(url));
        } catch (Throwable t) {
            // The throw keyword is only there for flow analysis; sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    /** Build a section `{id,label,feeds:[<=8]}` from source entries, de-duplicated by rss URL.
     * null when no entry remains. */
    public static JSONObject buildSection(String id, String label, List<JSONObject> ents) throws JSONException {
        JSONArray feeds = new JSONArray();
        // Membership is tested by the lowercased rss URL, so the first entry for a URL wins and
        // input order is kept; in the local section, county entries are added before state
        // entries, so a county entry beats a state entry with the same feed.
        Set<String> seen = new HashSet<>();
        java.util.ArrayList<JSONObject> picked = new java.util.ArrayList<>();
        for (JSONObject e : ents) {
            // An entry without rss yields the key "", so only the first such entry survives.
            String k = e.optString("rss").toLowerCase(Locale.ROOT);
            if (seen.add(k)) picked.add(e);
        }
        for (JSONObject e : (List<JSONObject>) kotlin.collections.CollectionsKt.take(picked, 8)) {
            String name = e.optString("name");
            feeds.put(new JSONObject().put("name", kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(name, " (", name)).toString())
                    .put("rss", e.optString("rss")));
        }
        // Callers must handle the null result: buildSources checks it before adding topic
        // sections.
        return feeds.length() > 0 ? new JSONObject().put("id", id).put("label", label).put("feeds", feeds) : null;
    }

    /** @param topics topic ids to include; null keeps every topic section of {@code base}.
     * @param mask default-argument bits: 2 reads the place from {@code base}, 4 reuses the existing
     * local/regional sections when present, 0x20 ignores {@code topics}. */
    public static JSONObject buildSources(JSONObject base, PlaceLabel oldPlace, boolean wantLocal,
                                          boolean wantRegional, List<String> topics, int mask) {
        try {
        // With bit 2 set, the oldPlace argument is ignored even when the base holds no usable
        // place, in which case place becomes null.
        PlaceLabel place = (mask & 2) != 0 ? parsePlace(base) : oldPlace;
        boolean refresh = (mask & 4) == 0;
        List<String> topicIds = (mask & 0x20) != 0 ? null : topics;
        Map<String, JSONObject> cats = new LinkedHashMap<>();
        // Sections are indexed by id; if two share an id, the later one replaces the earlier in
        // the map.
        JSONArray catsArr = base.getJSONArray("cats");
        for (int i = 0; i < catsArr.length(); i++) {
            JSONObject c = catsArr.getJSONObject(i);
            cats.put(c.optString("id"), c);
        }
        JSONArray cats2 = new JSONArray();
        Map<String, JSONObject> locCats;

        // Existing sections are reused only when refresh is off and every wanted local or regional
        // section already exists; for example, mask 4 with wantLocal true but no "local" id in
        // base still refetches stations.
        if (!refresh && (!wantLocal || cats.containsKey("local")) && (!wantRegional || cats.containsKey("regional"))) {
            locCats = cats;
        } else {
            locCats = kotlin.collections.MapsKt.emptyMap();
            // Station lookup needs a place whose subtitle is non-empty, because subtitle is the
            // key into the "states" object; otherwise no local or regional section is rebuilt.
            if (place != null && place.subtitle.length() != 0) {
                JSONObject db = fetchJson("https://feeds.example/data/local-stations.json");
                JSONObject stations = db.getJSONObject("states");
                String st = place.subtitle;
                JSONObject ss = stations.optJSONObject(st);
                if (ss != null) {
                    List<JSONObject> stateEnts = parseEntries(ss.optJSONObject("_state"));
                    // The city key is the lowercased place title, so station data must use
                    // lowercase city keys to match.
                    String city = place.title.toLowerCase(Locale.ROOT);
                    List<JSONObject> countyEnts = parseEntries(ss.optJSONObject(city));
                    List<JSONObject> localEnts = new java.util.ArrayList<>(countyEnts.size() + stateEnts.size());
                    localEnts.addAll(countyEnts);
                    localEnts.addAll(stateEnts);
                    // An unknown code gives an empty name, so the regional label ends in a bare
                    // separator.
                    String stName = STATE_NAMES.getOrDefault(st, "");
                    JSONObject locCat = buildSection("local", "LOCAL · " + place.label().toUpperCase(Locale.ROOT), localEnts);
                    // The regional section gets only statewide entries, while the local one gets
                    // county entries followed by the same statewide ones.
                    JSONObject regCat = buildSection("regional", "REGIONAL · " + stName.toUpperCase(Locale.ROOT), stateEnts);
                    locCats = new LinkedHashMap<>();
                    for (JSONObject c : (ArrayList<JSONObject>) kotlin.collections.CollectionsKt.listOfNotNull(new JSONObject[]{locCat, regCat})) {
                        locCats.put(c.getString("id"), c);
                    }
                }
            }
        }
        // Order of puts into cats2 fixes the order of sections in the output.
        if (wantLocal && locCats.containsKey("local")) {
            cats2.put(locCats.get("local"));
        }
        if (wantRegional && locCats.containsKey("regional")) {
            cats2.put(locCats.get("regional"));
        }
        List<String> defIds = kotlin.collections.CollectionsKt.listOf(new String[]{"national", "international"});
        boolean missing = false;
        // If either default section is absent from base, both are rebuilt together from the shared
        // source list, so base versions of those sections are then ignored.
        for (String id : defIds) {
            if (!cats.containsKey(id)) { missing = true; break; }
        }
        if (missing) {
            JSONObject ns = fetchJson("https://feeds.example/data/news-sources.json");
            JSONArray arr = ns.getJSONArray("sources");
            List<JSONObject> srcs = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) srcs.add(arr.getJSONObject(i));
            List<JSONObject> defs = new java.util.ArrayList<>();
            // Only sources flagged default count, and each is then split by its scope string;
            // scopes other than national and international are dropped.
            for (JSONObject s : srcs) if (s.optBoolean("default")) defs.add(s);
            List<JSONObject> nat = new java.util.ArrayList<>();
            for (JSONObject s : defs) if (s.optString("scope").equals("national")) nat.add(s);
            JSONObject nc = buildSection("national", "NATIONAL", nat);
            List<JSONObject> intl = new java.util.ArrayList<>();
            for (JSONObject s : defs) if (s.optString("scope").equals("international")) intl.add(s);
            for (JSONObject c : (ArrayList<JSONObject>) kotlin.collections.CollectionsKt.listOfNotNull(new JSONObject[]{nc,
                    buildSection("international", "INTERNATIONAL", intl)})) {
                cats2.put(c);
            }
        } else {
            // This branch runs only when both ids exist, so cats.get never yields null here.
            for (String did : defIds) {
                cats2.put(cats.get(did));
            }
        }

        // With no topic list, every base section that is not local, regional, national or
        // international is kept as a topic, preserving its order in base.
        if (topicIds == null) {
            Set<String> skip = new LinkedHashSet<>(defIds);
            skip.add("local"); skip.add("regional");
            List<String> kept = new java.util.ArrayList<>();
            for (String id : cats.keySet()) if (!skip.contains(id)) kept.add(id);
            topicIds = kept;
        }
        // An empty topic list skips the topic document fetch entirely.
        if (!topicIds.isEmpty()) {
            JSONObject tdoc = fetchJson("https://feeds.example/data/topic-sources.json");
            JSONObject topicMap = tdoc.getJSONObject("topics");
            Iterator<String> keys = topicMap.keys();
            // Topic sections come out in the topic document's key order, not in the order of
            // topicIds.
            while (keys.hasNext()) {
                String id = keys.next();
                if (!topicIds.contains(id)) continue;
                JSONObject defn = topicMap.getJSONObject(id);
                // A section already in base takes priority over rebuilding it from the topic
                // definition.
                JSONObject cat = cats.get(id);
                if (cat == null) {
                    // The label falls back to the uppercased id when the definition has none.
                    cat = buildSection(id, defn.optString("label", id.toUpperCase(Locale.ROOT)), parseEntries(defn));
                }
                if (cat != null) cats2.put(cat);
            }
            List<String> fallback = new java.util.ArrayList<>();
            // Requested ids unknown to the topic document survive only if base already holds that
            // section; otherwise they are silently dropped.
            for (String t : topicIds) if (!topicMap.has(t)) fallback.add(t);
            for (String id : fallback) {
                JSONObject c = cats.get(id);
                if (c != null) cats2.put(c);
            }
        }
        // Round-tripping through toString copies base so the caller's object is not modified;
        // every other key of base is carried over.
        JSONObject out = new JSONObject(base.toString()).put("source", "app").put("cats", cats2);
        if (place != null) {
            out.put("place", place.label()).put("lat", place.latitude).put("lon", place.longitude);
        } else {
            // Writing an empty place and removing lat makes parsePlace return null for this output
            // later.
            out.put("place", "");
            out.remove("lat");
            out.remove("lon");
        }
        return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static List<JSONObject> parseEntries(JSONObject obj) throws JSONException {
        // Both a missing object and a missing entries array give the same result, so callers
        // cannot tell these cases apart.
        if (obj == null) return kotlin.collections.CollectionsKt.emptyList();
        JSONArray arr = obj.optJSONArray("entries");
        if (arr == null) return kotlin.collections.CollectionsKt.emptyList();
        java.util.ArrayList<JSONObject> dest = new java.util.ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if any element is not an object, and that failure aborts the
            // whole build.
            dest.add(arr.getJSONObject(i));
        }
        return dest;
    }

    /**
     * Insertion order matters: searchPlaces maps full state names back to codes by scanning
     * entries in this order.
     */
    public static final LinkedHashMap<String, String> STATE_NAMES;
    static {
        kotlin.Pair[] states = {new kotlin.Pair("AL", "Alabama"), new kotlin.Pair("AK", "Alaska"),
                new kotlin.Pair("AZ", "Arizona"), new kotlin.Pair("AR", "Arkansas"), new kotlin.Pair("CA", "California"),
                new kotlin.Pair("CO", "Colorado"), new kotlin.Pair("CT", "Connecticut"), new kotlin.Pair("DE", "Delaware"),
                new kotlin.Pair("DC", "District of Columbia"), new kotlin.Pair("FL", "Florida"), new kotlin.Pair("GA", "Georgia"),
                new kotlin.Pair("HI", "Hawaii"), new kotlin.Pair("ID", "Idaho"), new kotlin.Pair("IL", "Illinois"),
                new kotlin.Pair("IN", "Indiana"), new kotlin.Pair("IA", "Iowa"), new kotlin.Pair("KS", "Kansas"),
                new kotlin.Pair("KY", "Kentucky"), new kotlin.Pair("LA", "Louisiana"), new kotlin.Pair("ME", "Maine"),
                new kotlin.Pair("MD", "Maryland"), new kotlin.Pair("MA", "Massachusetts"), new kotlin.Pair("MI", "Michigan"),
                new kotlin.Pair("MN", "Minnesota"), new kotlin.Pair("MS", "Mississippi"), new kotlin.Pair("MO", "Missouri"),
                new kotlin.Pair("MT", "Montana"), new kotlin.Pair("NE", "Nebraska"), new kotlin.Pair("NV", "Nevada"),
                new kotlin.Pair("NH", "New Hampshire"), new kotlin.Pair("NJ", "New Jersey"), new kotlin.Pair("NM", "New Mexico"),
                new kotlin.Pair("NY", "New York"), new kotlin.Pair("NC", "North Carolina"), new kotlin.Pair("ND", "North Dakota"),
                new kotlin.Pair("OH", "Ohio"), new kotlin.Pair("OK", "Oklahoma"), new kotlin.Pair("OR", "Oregon"),
                new kotlin.Pair("PA", "Pennsylvania"), new kotlin.Pair("RI", "Rhode Island"), new kotlin.Pair("SC", "South Carolina"),
                new kotlin.Pair("SD", "South Dakota"), new kotlin.Pair("TN", "Tennessee"), new kotlin.Pair("TX", "Texas"),
                new kotlin.Pair("UT", "Utah"), new kotlin.Pair("VT", "Vermont"), new kotlin.Pair("VA", "Virginia"),
                new kotlin.Pair("WA", "Washington"), new kotlin.Pair("WV", "West Virginia"), new kotlin.Pair("WI", "Wisconsin"),
                new kotlin.Pair("WY", "Wyoming")};
        LinkedHashMap<String, String> map = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(51));
        for (kotlin.Pair state : states) {
            map.put((String) state.getFirst(), (String) state.getSecond());
        }
        STATE_NAMES = map;
    }

    public static List searchSymbols(String query) {
        try {
        // The Yahoo search URL is encoded whole and passed as a query parameter to the feeds
        // proxy, so the user query ends up encoded twice, once inside the inner URL and once with
        // it.
        JSONObject root = fetchJson("https://feeds.example/v1/rss/raw?url=" + URLEncoder.encode(
                "https://query1.finance.yahoo.com/v1/finance/search?q=" + URLEncoder.encode(kotlin.text.StringsKt.trim(query).toString(), "UTF-8")
                        + "&quotesCount=10&newsCount=0&lang=en-US&region=US", "UTF-8"));
        JSONArray qs = root.optJSONArray("quotes");
        // A response with no quotes array gives no results rather than an error.
        if (qs == null) { return kotlin.collections.CollectionsKt.emptyList(); }
        java.util.ArrayList<JSONObject> dest = new java.util.ArrayList<>(qs.length());
        for (int i = 0; i < qs.length(); i++) {
            dest.add(qs.getJSONObject(i));
        }
        java.util.ArrayList<JSONObject> destination = new java.util.ArrayList<>();
        for (JSONObject it : dest) {
            String optString = it.optString("symbol");
            // Quotes without a symbol are skipped before mapping, so the getString below cannot
            // fail on a missing key.
            if (optString.length() > 0) {
                destination.add(it);
            }
        }
        java.util.ArrayList<kotlin.Pair> mapped = new java.util.ArrayList<>(destination.size());
        for (JSONObject it : destination) {
            String sym = it.getString("symbol");
            String nm = it.optString("shortname");
            // The long name is used only when the short name is empty.
            if (nm.length() == 0) nm = it.optString("longname");
            List<String> parts = new java.util.ArrayList<>();
            // Empty pieces are dropped so a missing name or exchange leaves no dangling separator.
            for (Object part : kotlin.collections.CollectionsKt.listOf(new String[]{nm, it.optString("exchDisp")})) {
                String str = (String) part;
                if (str.length() > 0) parts.add(str);
            }
            String sub = kotlin.collections.CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null);
            mapped.add(new kotlin.Pair(sym, sub));
        }
        return kotlin.collections.CollectionsKt.take(mapped, 8);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Zip codes resolve through zippopotam; other queries through Open-Meteo geocoding, narrowed to a
     * trailing US state abbreviation when one is given. */
    public static List<PlaceLabel> searchPlaces(String query) {
        try {
            String q = kotlin.text.StringsKt.trim(query).toString();
            java.util.regex.Pattern patternCompile = Pattern.compile("\\d{5}");
            // matches() needs the whole trimmed query to be exactly five digits, so "12345-6789"
            // takes the geocoding path.
            if (patternCompile.matcher(q).matches()) {
                JSONObject root = fetchJson("https://api.zippopotam.us/us/" + q);
                // Only the first place for the zip is used; a response without places throws and
                // propagates.
                JSONObject p = root.getJSONArray("places").getJSONObject(0);
                String abbr = p.optString("state abbreviation");
                String pname = p.optString("place name");
                String sub = STATE_NAMES.getOrDefault(abbr, "");
                double lat = Double.parseDouble(p.getString("latitude"));
                double lon = Double.parseDouble(p.getString("longitude"));
                return kotlin.collections.CollectionsKt.listOf(new PlaceLabel(pname, abbr, sub, lat, lon));
            }
            java.util.regex.Pattern delimiter = Pattern.compile("[,\\s]+");
            Matcher matcher = delimiter.matcher(q);
            Iterable iterableTokens;
            // Splitting runs on commas and whitespace; a query with no delimiter becomes a single
            // token.
            if (!matcher.find()) {
                iterableTokens = kotlin.collections.CollectionsKt.listOf(q);
            } else {
                java.util.ArrayList<String> pieces = new java.util.ArrayList<>(10);
                int start = 0;
                do {
                    pieces.add(q.substring(start, matcher.start()));
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(q.substring(start));
                iterableTokens = pieces;
            }
            java.util.ArrayList<String> tokens = new java.util.ArrayList<>();
            for (Object element : iterableTokens) {
                String str = (String) element;
                // Empty pieces from leading or repeated delimiters are dropped here.
                if (str.length() > 0) {
                    tokens.add(str);
                }
            }
            String last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
            String maybeAbbr = last == null ? null : last.toUpperCase(Locale.ROOT);
            // A state filter applies only when there are at least two tokens and the last is a
            // known code: "Springfield, IL" gives tokens Springfield and IL and filter IL, while
            // "IL" alone has one token and is geocoded as written.
            String stateAbbr = maybeAbbr != null && tokens.size() > 1 && STATE_NAMES.containsKey(maybeAbbr) ? maybeAbbr : null;
            // With a state found, the geocoder gets a query rebuilt from the tokens instead of the
            // raw text; otherwise q is sent unchanged.
            String geoQ = stateAbbr != null ? kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.take(tokens, Math.max(tokens.size() - 1, 0)), " ", "", "", -1, "...", null) : q;
            JSONObject g = fetchJson("https://geocoding-api.open-meteo.com/v1/search?name=" + URLEncoder.encode(geoQ, "UTF-8") + "&count=10&language=en&format=json");
            JSONArray results = g.optJSONArray("results");
            if (results == null) { return kotlin.collections.CollectionsKt.emptyList(); }
            java.util.ArrayList<JSONObject> rows = new java.util.ArrayList<>(results.length());
            for (int i = 0; i < results.length(); i++) {
                rows.add(results.getJSONObject(i));
            }
            java.util.ArrayList<PlaceLabel> mapped = new java.util.ArrayList<>(rows.size());
            for (JSONObject it : rows) {
                String admin = it.optString("admin1");
                String abbr = "";
                // Only US rows get a state code, found by matching admin1 against full state
                // names; unmatched names leave the code empty.
                if (it.optString("country_code").equals("US")) {
                    Map.Entry<String, String> entry2 = null;
                    for (Map.Entry<String, String> entry : STATE_NAMES.entrySet()) {
                        if (entry.getValue().equals(admin)) {
                            entry2 = entry;
                            break;
                        }
                    }
                    String str2 = entry2 == null ? null : entry2.getKey();
                    if (str2 != null) abbr = str2;
                }
                String pname = it.optString("name");
                String fallbackTitle = admin;
                // Rows without a state code get a comma-joined admin area and country, skipping
                // empty parts.
                if (abbr.length() == 0) {
                    List<String> parts = new java.util.ArrayList<>();
                    for (Object part : kotlin.collections.CollectionsKt.listOf(new String[]{admin, it.optString("country")})) {
                        String s = (String) part;
                        if (s.length() > 0) parts.add(s);
                    }
                    fallbackTitle = kotlin.collections.CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null);
                }
                double lat2 = it.getDouble("latitude");
                double lon2 = it.getDouble("longitude");
                mapped.add(new PlaceLabel(pname, abbr, fallbackTitle, lat2, lon2));
            }
            java.util.ArrayList<PlaceLabel> ranked = new java.util.ArrayList<>();
            for (PlaceLabel placeLabel : mapped) {
                // When a state code was given, only rows whose subtitle equals it are kept;
                // foreign rows never match, since their code is empty.
                if (stateAbbr == null || placeLabel.subtitle.equals(stateAbbr)) {
                    ranked.add(placeLabel);
                }
            }
            return kotlin.collections.CollectionsKt.take(ranked, 5);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static PlaceLabel reverseGeocode(double lat, double lon) {
        // Doubles are concatenated with Java's default text form into the query string.
        JSONObject g = fetchJson("https://api.bigdatacloud.net/data/reverse-geocode-client?latitude=" + lat + "&longitude=" + lon + "&localityLanguage=en");
        String city = g.optString("city");
        // city is preferred; locality is used only when city is empty, and with both empty no
        // place is returned.
        String pname = city.length() == 0 ? g.optString("locality") : city;
        if (pname.length() == 0) return null;
        boolean us = g.optString("countryCode").equals("US");
        String abbr = us ? kotlin.text.StringsKt.removePrefix(g.optString("principalSubdivisionCode"), "US-") : "";
        // Codes not found in STATE_NAMES, including every non-US code, leave the subtitle empty.
        String subtitle = STATE_NAMES.containsKey(abbr) ? abbr : "";
        String sub;
        if (us) {
            sub = g.optString("principalSubdivision");
        } else {
            List<String> parts = new java.util.ArrayList<>();
            for (Object part : kotlin.collections.CollectionsKt.listOf(new String[]{g.optString("principalSubdivision"), g.optString("countryName")})) {
                String s = (String) part;
                if (s.length() > 0) parts.add(s);
            }
            sub = kotlin.collections.CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null);
        }
        return new PlaceLabel(pname, subtitle, sub, lat, lon);
    }

    public static PlaceLabel parsePlace(JSONObject base) throws JSONException {
        String pl = base.optString("place");
        // Both a lat key and a non-empty place are required; a missing lon then makes getDouble
        // throw.
        if (base.has("lat") && pl.length() != 0) {
            String after = kotlin.text.StringsKt.substringAfterLast(pl, ", ", "");
            // The text after ", " counts as a state code only if it is a key of STATE_NAMES.
            String abbr = STATE_NAMES.containsKey(after) ? after : "";
            String pname = kotlin.text.StringsKt.substringBefore(pl, ",", pl);
            // For a recognized code the full state name comes from the table rather than from the
            // place text.
            String sub = abbr.length() == 0 ? kotlin.text.StringsKt.substringAfter(pl, ", ", "") : STATE_NAMES.getOrDefault(abbr, "");
            return new PlaceLabel(pname, abbr, sub, base.getDouble("lat"), base.getDouble("lon"));
        }
        return null;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Call sites infer T as RuntimeException, so checked exceptions pass through without a
        // throws clause; the method always throws.
        throw (T) thrown;
    }
}
