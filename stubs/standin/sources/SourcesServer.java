// Stand-in for the online music and radio services that the providers in source/cp call; those
// services cannot be reached from here. One loopback HTTP server (127.0.0.1, port 80 as the URLs
// imply) serves the little catalog in catalog.json beside this file, in the JSON shape that each
// provider parses, with paging, ids and search terms taken from the request. Runs reach it by
// mapping the services' host names to 127.0.0.1 in a JVM hosts file (-Djdk.net.hosts.file=...).
package standin.sources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Every answer is built from the catalog read once at start, so within a run the songs, channels,
 * counts and totals never change, and all services share the same entries. A live service's data
 * changes over time, and each service has its own catalog.
 */
public final class SourcesServer {
    /**
     * Every image URL gets these same fixed bytes, whatever the host, the id or the size prefix in
     * it (large, middle, m, l, p, big, album, artist). A real image host returns the picture that
     * was asked for.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4sMAAAAREAcG7a5RnAAAAAElFTkSuQmCC");
    // kept in the system properties: test sandboxes load this class once per class loader, and the
    // one server of the JVM must see the failures asked for from any of them
    private static final AtomicInteger failures = (AtomicInteger) System.getProperties().computeIfAbsent("standin.sources.failures", k -> new AtomicInteger());
    private static HttpServer server;
    private static JSONObject radio;
    private static JSONObject music;

    /** Starts the server once per JVM (a bind clash means it serves already); the catalog path and port may be set by system properties. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("sources.catalog", "stubs/standin/sources/catalog.json")), StandardCharsets.UTF_8)) {
            JSONObject catalog = (JSONObject) JSONValue.parse(in);
            radio = (JSONObject) catalog.get("radio");
            music = (JSONObject) catalog.get("music");
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("sources.port", 80)), 0);
        } catch (java.net.BindException e) {
            return;
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", SourcesServer::handle);
        server.start();
    }

    /** The next request, whatever it asks, is answered 503 Service Unavailable. */
    public static void failNext() {
        failures.incrementAndGet();
    }

    /** The length in seconds of the song or program whose number the id carries (7001, MUSIC_7001, ...); 0 when the catalog has none. */
    public static int duration(String id) {
        String number = id.replaceAll("\\D", "");
        JSONObject found = song(number);
        for (JSONObject channel : channels()) if (found == null) found = byId(programs(channel), number);
        return found == null || found.get("duration") == null ? 0 : ((Number) found.get("duration")).intValue();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("sources stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            query.putAll(form(body));
        }
        int status = 200;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        // The shared counter drops by one on each request while it is above zero. So after three
        // calls to failNext, the next three requests to this JVM's server get 503, whichever
        // sandbox sends them, and the fourth is served normally. A real service fails on its own,
        // not because a caller asked it to.
        if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            status = 503;
            bytes = "{\"error\":\"service unavailable\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/img/") || host.equals("images.example")) {
            bytes = PNG;
            type = "image/png";
        } else if (path.startsWith("/lyric/")) {
            // a song's lyrics as an LRC file, e.g. /lyric/7001.lrc
            JSONObject song = song(path.replaceAll("\\D", ""));
            StringBuilder lrc = new StringBuilder();
            for (Object line : song == null || !song.containsKey("lyric") ? new JSONArray() : (List<?>) song.get("lyric")) {
                lrc.append('[').append(((List<?>) line).get(0)).append(']').append(((List<?>) line).get(1)).append('\n');
            }
            status = lrc.length() == 0 ? 404 : 200;
            bytes = lrc.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            Object answer;
            try {
                answer = route(host, path, query, body);
            } catch (RuntimeException e) {
                answer = null;
            }
            if (answer == null) {
                status = 404;
                answer = o("error", "not found", "path", path);
            }
            bytes = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object route(String host, String path, Map<String, String> q, String body) {
        switch (host) {
            case "fm-api.example":
            case "music-search.example":
                return xiaomi(path, q);
            case "www.kuwo.cn":
                return kuwo(path, q);
            case "api.kuke.com":
                return kuke(path, q);
            case "app.beva.com":
                return path.equals("/xiaomi/onebox/mp3Albums.html") ? beva() : null;
            case "spark.api.xiami.com":
                return xiami(q);
            case "open.lizhi.fm":
                return lizhi(path, q, body);
            case "3rd.ximalaya.com":
                return himalayaOld(path, q);
            case "api.ximalaya.com":
                return himalaya(path, q);
            case "open.kaolafm.com":
                return kaola(path, q);
            case "diantai.ifeng.com":
                return ifengOld(q);
            case "fm.ifeng.com":
                return ifengNew(path);
            case "api.open.qingting.fm":
                return qingting(path, q);
            case "soundbar.example":
                return path.equals("/upgrade/default_playlist") ? soundbar() : null;
            case "upgrade-server.example": // its plain-HTTP address, that the network diagnosis tests
                return path.equals("/upgrade/wifiapp") ? standin.maker.MakerServer.wifiapp(q.get("pt")) : null;
            default:
                return null;
        }
    }

    // ---- JSON and paging helpers ----

    public static JSONObject o(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static <T> JSONArray a(List<T> items, Function<T, Object> mapper) {
        JSONArray array = new JSONArray();
        for (T item : items) {
            array.add(mapper.apply(item));
        }
        return array;
    }

    private static <T> List<T> slice(List<T> items, long start, long count) {
        int from = (int) Math.min(Math.max(start, 0), items.size());
        return items.subList(from, (int) Math.min(items.size(), from + Math.max(count, 0)));
    }

    /** Page number counted from 1 (0 is taken as 1). */
    private static <T> List<T> page(List<T> items, long page, long size) {
        return slice(items, (Math.max(page, 1) - 1) * size, size);
    }

    private static <T> List<T> filter(List<T> items, Predicate<T> keep) {
        List<T> kept = new ArrayList<T>();
        for (T item : items) {
            if (keep.test(item)) kept.add(item);
        }
        return kept;
    }

    private static long num(Map<String, String> q, String key, long fallback) {
        String value = q.get(key);
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    private static boolean has(String text, String term) {
        return term != null && !term.isEmpty() && text != null && text.toLowerCase().contains(term.toLowerCase());
    }

    private static List<JSONObject> list(JSONObject object, String key) {
        Object value = object == null ? null : object.get(key);
        return value == null ? Collections.<JSONObject>emptyList() : (List<JSONObject>) value;
    }

    private static long id(JSONObject object) {
        return ((Number) object.get("id")).longValue();
    }

    private static String s(JSONObject object, String key) {
        Object value = object.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static JSONObject byId(List<JSONObject> items, String id) {
        for (JSONObject item : items) {
            if (String.valueOf(id(item)).equals(id)) return item;
        }
        return null;
    }

    private static String img(String host, Object id) {
        return "http://" + host + "/img/" + id + ".png";
    }

    /**
     * These URLs point back at the same host under /media/, but no route answers a /media/ path.
     * For example, /media/7001.mp3 on music-search.example falls through every xiaomi check to the
     * 404 JSON. Unlike the real service, fetching a song or program link here never yields audio.
     */
    private static String media(String host, Object id) {
        return "http://" + host + "/media/" + id + ".mp3";
    }

    // ---- radio catalog: categories hold tags, tags may hold child tags, channels sit on a tag ----

    private static List<JSONObject> categories() {
        return list(radio, "categories");
    }

    private static List<JSONObject> tags(JSONObject node) {
        return list(node, node.containsKey("tags") ? "tags" : "children");
    }

    private static List<JSONObject> channels() {
        return list(radio, "channels");
    }

    /** The category or tag with this id, searched through the whole tree. */
    private static JSONObject node(String id) {
        List<JSONObject> pending = new ArrayList<JSONObject>(categories());
        for (int i = 0; i < pending.size(); i++) {
            if (String.valueOf(id(pending.get(i))).equals(id)) return pending.get(i);
            pending.addAll(tags(pending.get(i)));
        }
        return null;
    }

    private static Set<Long> subtree(JSONObject node) {
        Set<Long> ids = new HashSet<Long>();
        ids.add(id(node));
        for (JSONObject child : tags(node)) ids.addAll(subtree(child));
        return ids;
    }

    /** Channels on the node with this id or below it; null when there is no such node. */
    private static List<JSONObject> channelsUnder(String id) {
        JSONObject node = node(id);
        if (node == null) return null;
        final Set<Long> ids = subtree(node);
        return filter(channels(), c -> ids.contains(((Number) c.get("tag")).longValue()));
    }

    /** The same for services that know no live channels. */
    private static List<JSONObject> onDemandUnder(String id) {
        List<JSONObject> found = channelsUnder(id);
        return found == null ? null : filter(found, c -> !live(c));
    }

    /** A channel's programs, each with the channel under "channel". */
    private static List<JSONObject> programsOf(JSONObject channel) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject program : programs(channel)) {
            JSONObject copy = new JSONObject();
            copy.putAll(program);
            copy.put("channel", channel);
            found.add(copy);
        }
        return found;
    }

    private static JSONObject categoryOf(JSONObject channel) {
        for (JSONObject category : categories()) {
            if (subtree(category).contains(((Number) channel.get("tag")).longValue())) return category;
        }
        return null;
    }

    private static boolean live(JSONObject channel) {
        return Boolean.TRUE.equals(channel.get("live"));
    }

    private static List<JSONObject> programs(JSONObject channel) {
        return list(channel, "programs");
    }

    private static List<JSONObject> channelsMatching(String term) {
        return filter(channels(), c -> has(s(c, "title"), term) || has(s(c, "desc"), term));
    }

    /** On-demand programs matching term, each with its channel under "channel". */
    private static List<JSONObject> programsMatching(String term) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject channel : channels()) {
            if (!live(channel)) found.addAll(filter(programsOf(channel), program -> has(s(program, "title"), term)));
        }
        return found;
    }

    private static String date(JSONObject program) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(((Number) program.get("date")).longValue() * 1000));
    }

    // ---- music catalog: artists, albums of songs, categories of playlists, ranks ----

    private static JSONObject song(Object id) {
        return byId(list(music, "songs"), String.valueOf(id));
    }

    private static JSONObject albumOf(JSONObject song) {
        return byId(list(music, "albums"), s(song, "album"));
    }

    private static JSONObject artistOf(JSONObject song) {
        return byId(list(music, "artists"), s(albumOf(song), "artist"));
    }

    private static List<JSONObject> songs(JSONObject owner) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Object id : (List<Object>) owner.get("songs")) found.add(song(id));
        return found;
    }

    private static List<JSONObject> songsOfArtist(String artistId) {
        return filter(list(music, "songs"), song -> s(albumOf(song), "artist").equals(artistId));
    }

    private static List<JSONObject> songsMatching(String term) {
        return filter(list(music, "songs"), song -> has(s(song, "title"), term) || has(s(artistOf(song), "name"), term));
    }

    /** Child categories of a music category (or that one child itself), null when unknown. */
    private static List<JSONObject> musicChildren(String id) {
        for (JSONObject category : list(music, "categories")) {
            if (String.valueOf(id(category)).equals(id)) return list(category, "children");
            JSONObject child = byId(list(category, "children"), id);
            if (child != null) return Collections.singletonList(child);
        }
        return null;
    }

    private static List<JSONObject> playlistsOf(String categoryId) {
        List<JSONObject> children = musicChildren(categoryId);
        if (children == null) return null;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject child : children) {
            for (Object id : (List<Object>) child.get("playlists")) {
                JSONObject playlist = byId(list(music, "playlists"), String.valueOf(id));
                if (!found.contains(playlist)) found.add(playlist);
            }
        }
        return found;
    }

    private static JSONObject rank(String key) {
        for (JSONObject rank : list(music, "ranks")) {
            if (s(rank, "key").equals(key) || String.valueOf(id(rank)).equals(key)) return rank;
        }
        return null;
    }

    /** Artists of a region ("chinese", "korea", "japanese", "english"; null for all) and gender (M, F, B). */
    private static List<JSONObject> artists(String region, String gender) {
        return filter(list(music, "artists"), artist -> (region == null || region.equals(s(artist, "region"))) && (gender == null || gender.equals(s(artist, "gender"))));
    }

    private static boolean free(JSONObject song) {
        return !Boolean.FALSE.equals(song.get("free"));
    }

    // ---- music services ----

    private static Object xiaomi(String path, Map<String, String> q) {
        long pn = num(q, "pn", 1), size = num(q, "size", 20);
        Function<JSONObject, Object> song = x -> o("type", "song", "sid", id(x), "name", s(x, "title"), "artist_name", s(artistOf(x), "name"),
                "cover_url", img("images.example", s(x, "album")), "lyric_url", "http://music-search.example/lyric/" + id(x) + ".lrc",
                "song_url", media("music-search.example", id(x)), "cp_id", 1200L, "cp_song_id", id(x), "all_rate", "128,320",
                "album_name", s(albumOf(x), "title"), "exclusivity", free(x) ? "Free" : "Vip");
        Function<JSONObject, Object> category = x -> o("nid", id(x), "name", s(x, x.containsKey("name") ? "name" : "title"), "url", img("images.example", id(x)));
        Function<JSONObject, Object> artist = x -> o("type", "artist", "artist_id", id(x), "artist_name", s(x, "name"), "avatar_url", img("images.example", id(x)), "country", s(x, "region"));
        String[] part = path.split("/");
        if (path.equals("/category/mobile/recommend")) return o("list", a(page(list(music, "playlists"), pn, size), category));
        if (path.equals("/category/mobile/list")) return o("list", a(page(list(music, "categories"), pn, size), category));
        if (path.equals("/category/mobile/fm")) return o("list", a(page(categories(), pn, size), category));
        if (path.equals("/artist")) return o("list", a(page(list(music, "artists"), pn, size), artist));
        if (part.length == 4 && part[1].equals("artist") && part[3].equals("music")) {
            return byId(list(music, "artists"), part[2]) == null ? null : o("list", a(page(songsOfArtist(part[2]), pn, size), song));
        }
        if (path.startsWith("/recommend/v6.1/speaker/")) {
            JSONObject rank = rank(path.substring("/recommend/v6.1/speaker/".length()).replace("song", ""));
            return rank == null ? null : o("list", a(page(songs(rank), pn, size), song));
        }
        List<JSONObject> hits = songsMatching(q.get("q"));
        long start = num(q, "start", 0), count = num(q, "count", 20);
        if (path.equals("/v61/boxSearch")) return o("total", (long) hits.size(), "list", a(slice(hits, start, count), song));
        if (path.equals("/v61/stereo")) {
            JSONArray entries = a(hits, song);
            entries.addAll(a(filter(list(music, "artists"), x -> has(s(x, "name"), q.get("q"))), artist));
            return o("list", slice(entries, start, count));
        }
        return null;
    }

    private static Object kuwo(String path, Map<String, String> q) {
        long pn = num(q, "pn", 0) + 1, rn = num(q, "rn", 20);
        Function<JSONObject, Object> song = x -> o("id", s(x, "id"), "songName", s(x, "title"), "artist", s(artistOf(x), "name"), "album", s(albumOf(x), "title"),
                "pic", img("www.kuwo.cn", id(x)), "pic100", img("www.kuwo.cn", id(x)), "pic300", img("www.kuwo.cn", id(x)), "pic500", img("www.kuwo.cn", id(x)),
                "formats", a(Collections.singletonList("MP3128"), f -> f));
        switch (path) {
            case "/bd/category/list":
                return o("data", a(list(music, "categories"), c -> o("catId", id(c), "name", s(c, "name"),
                        "children", a(list(c, "children"), x -> o("id", id(x), "name", s(x, "name"))))));
            case "/bd/bang/list": {
                List<JSONObject> ranks = list(music, "ranks");
                Function<JSONObject, Object> rank = x -> o("id", s(x, "id"), "name", s(x, "title"), "pic", img("www.kuwo.cn", id(x)));
                return o("data", o("classify", a(slice(ranks, 0, 2), rank), "world", a(slice(ranks, 2, ranks.size()), rank)));
            }
            case "/bd/bang/detail": {
                JSONObject rank = byId(list(music, "ranks"), q.get("id"));
                return rank == null ? null : o("data", o("musicList", a(songs(rank), song)));
            }
            case "/bd/artist/list": {
                int kind = (int) num(q, "category", 0);
                String[] regions = {null, "chinese", "japanese", "english"};
                List<JSONObject> found = artists(regions[(kind + 2) / 3], kind == 0 ? null : new String[]{"B", "M", "F"}[kind % 3]);
                return o("data", o("list", a(page(found, pn, rn), x -> o("id", s(x, "id"), "name", s(x, "name"), "head", img("www.kuwo.cn", id(x))))));
            }
            case "/bd/category/getPlayListByCateId": {
                List<JSONObject> found = playlistsOf(q.get("id"));
                return found == null ? null : o("data", o("total", String.valueOf(found.size()),
                        "list", a(page(found, pn, rn), x -> o("playId", s(x, "id"), "disName", s(x, "title"), "pic", img("www.kuwo.cn", id(x))))));
            }
            case "/bd/playlist/getPlaylistById": {
                JSONObject playlist = byId(list(music, "playlists"), q.get("pid"));
                return playlist == null ? null : o("data", o("total", (long) songs(playlist).size(), "musicList", a(page(songs(playlist), pn, rn), song)));
            }
            case "/bd/artist/getMusicsByAristId": {
                if (byId(list(music, "artists"), q.get("artistId")) == null) return null;
                List<JSONObject> found = songsOfArtist(q.get("artistId"));
                return o("data", o("total", String.valueOf(found.size()), "musiclist", a(page(found, pn, rn), x -> o("musicrid", "MUSIC_" + id(x),
                        "name", s(x, "title"), "artist", s(artistOf(x), "name"), "album", s(albumOf(x), "title"), "pic", img("www.kuwo.cn", id(x)), "formats1", a(Collections.singletonList("AAC48"), f -> f)))));
            }
            case "/bd/search/musicSearch": {
                List<JSONObject> found = songsMatching(q.get("key"));
                return o("data", o("total", String.valueOf(found.size()), "musicList", a(page(found, pn, rn), song)));
            }
            case "/bd/search/getSongLyric": {
                JSONObject found = song(q.get("mid"));
                return found == null || !found.containsKey("lyric") ? null
                        : o("data", o("lyric", a((List<List<String>>) found.get("lyric"), line -> o("time", line.get(0), "lineLyric", line.get(1)))));
            }
            default:
                return null;
        }
    }

    private static Object kuke(String path, Map<String, String> q) {
        Function<JSONObject, Object> category = x -> o("id", s(x, "id"), "cname", s(x, "name"), "img_min", img("api.kuke.com", id(x)));
        switch (path) {
            case "/api/music/pack/theme/class/list.json":
                return o("classList", a(list(music, "categories"), category));
            case "/api/music/pack/theme/list.json": {
                List<JSONObject> children = musicChildren(q.get("classid"));
                return children == null ? null : o("themeList", a(children, category));
            }
            case "/api/music/theme/cata/list.json": {
                List<JSONObject> found = playlistsOf(q.get("themeid"));
                return found == null ? null : o("cataList", a(found, x -> o("item_code", s(x, "id"), "ctitle", s(x, "title"), "labelid", "Calm Records", "img", img("api.kuke.com", id(x)))));
            }
            case "/api/music/theme/track/list.json": {
                // A theme is a playlist, or a child category standing for all of its playlists.
                JSONObject playlist = byId(list(music, "playlists"), q.get("themeid"));
                List<JSONObject> found = playlist != null ? songs(playlist) : null;
                if (playlist == null && playlistsOf(q.get("themeid")) != null) {
                    found = new ArrayList<JSONObject>();
                    for (JSONObject each : playlistsOf(q.get("themeid"))) found.addAll(songs(each));
                }
                return found == null ? null : o("trackList", a(found, x -> o("l_code", s(x, "id"), "ctitle", s(x, "title"), "artist", s(artistOf(x), "name"), "item_code", "IC" + id(x))));
            }
            default:
                return null;
        }
    }

    private static Object beva() {
        return o("albums", a(list(music, "albums"), x -> o("albumId", id(x), "albumName", s(x, "title"),
                "songs", a(songs(x), song -> o("songId", s(song, "id"), "songName", s(song, "title"), "songSingerName", s(artistOf(song), "name"), "songPlayUrl", media("app.beva.com", id(song)))))));
    }

    private static Object xiami(Map<String, String> q) {
        String method = String.valueOf(q.get("method"));
        long page = num(q, "page", 1), limit = num(q, "limit", 20);
        Function<JSONObject, Object> song = x -> o("song_id", id(x), "song_name", s(x, "title"), "album_logo", img("spark.api.xiami.com", "album" + s(x, "album")),
                "album_name", s(albumOf(x), "title"), "artist_name", s(artistOf(x), "name"), "singers", s(artistOf(x), "name"), "permission", o("available", free(x)));
        Function<JSONObject, Object> album = x -> o("album_id", id(x), "album_name", s(x, "title"), "album_logo", img("spark.api.xiami.com", "album" + id(x)));
        Function<JSONObject, Object> artist = x -> o("artist_id", id(x), "artist_name", s(x, "name"), "artist_logo", img("spark.api.xiami.com", "artist" + id(x)));
        switch (method) {
            case "collect.recommend":
                return o("data", o("collects", a(page(list(music, "playlists"), page, limit), x -> o("list_id", id(x), "collect_name", s(x, "title"), "collect_logo", img("spark.api.xiami.com", id(x))))));
            case "rank.list":
                return o("data", a(Collections.singletonList(list(music, "ranks")), ranks -> o("items", a(ranks, x -> o("type", s(x, "key"), "title", s(x, "title"), "logo_middle", img("spark.api.xiami.com", id(x)))))));
            case "rank.new-albums":
            case "rank.week-hot-albums":
                return o("data", o("albums", a(page(list(music, "albums"), page, limit), album)));
            case "rank.promotion-albums":
                return o("data", a(page(list(music, "albums"), page, limit), album));
            case "recommend.promotion-artists":
                return o("data", o("artists", a(page(list(music, "artists"), page, limit), artist)));
            case "artist.wordbook": {
                String[] type = String.valueOf(q.get("type")).split("_");
                return o("data", o("artists", a(page(artists(type[0], type.length > 1 ? type[1] : null), page, limit), artist)));
            }
            case "recommend.back-songs":
                return o("data", o("songs", a(page(list(music, "songs"), page, limit), song)));
            case "collect.detail": {
                JSONObject playlist = byId(list(music, "playlists"), q.get("list_id"));
                return playlist == null ? null : o("data", o("songs", a(songs(playlist), song)));
            }
            case "rank.detail": {
                JSONObject rank = rank(q.get("type"));
                return rank == null ? null : o("data", o("songs", a(songs(rank), song)));
            }
            case "album.detail": {
                JSONObject found = byId(list(music, "albums"), q.get("album_id"));
                return found == null ? null : o("data", o("album_name", s(found, "title"), "album_logo", img("spark.api.xiami.com", "album" + id(found)), "songs", a(songs(found), song)));
            }
            case "artist.hot-songs":
                return byId(list(music, "artists"), q.get("artist_id")) == null ? null : o("data", o("songs", a(songsOfArtist(q.get("artist_id")), song)));
            case "search.hot-words":
                return o("data", o("search_words", a(slice(list(music, "songs"), 0, limit), x -> o("word", s(x, "title")))));
            case "search.songs": {
                List<JSONObject> found = songsMatching(q.get("key"));
                return o("data", o("total", (long) found.size(), "songs", a(page(found, page, limit), song)));
            }
            default:
                return null;
        }
    }

    // ---- radio services ----

    private static Object lizhi(String path, Map<String, String> q, String body) {
        long start = num(q, "start", 0), count = num(q, "cnt", 20);
        Function<JSONObject, Object> audio = x -> o("id", id(x), "name", s(x, "title"), "cover_thumb", img("open.lizhi.fm", id(x)), "cover_big", img("open.lizhi.fm", "big" + id(x)),
                "download_url_high", media("open.lizhi.fm", id(x)), "create_date", date(x));
        switch (path) {
            case "/v1/tag/clz_list":
                return o("data", a(categories(), c -> o("id", id(c), "name", s(c, "name"), "tags", a(tags(c), t -> o("id", id(t), "name", s(t, "name"))))));
            case "/v1/tag/radio_id_list": {
                List<JSONObject> found = onDemandUnder(q.get("id"));
                return found == null ? null : o("data", a(slice(found, start, count), c -> id(c)));
            }
            case "/v1/radio/radio_info":
                return o("data", a((List<Object>) JSONValue.parse(body), i -> {
                    JSONObject c = byId(channels(), String.valueOf(i));
                    return o("id", id(c), "name", s(c, "title"), "usr_name", s(c, "host"), "band", "FM" + id(c), "desc", s(c, "desc"),
                            "cover_thumb", img("open.lizhi.fm", id(c)), "cover_big", img("open.lizhi.fm", "big" + id(c)), "audio_count", (long) programs(c).size(), "fav_count", c.get("plays"));
                }));
            case "/v1/audio/list": {
                JSONObject channel = byId(channels(), q.get("rid"));
                return channel == null || live(channel) ? null : o("data", a(slice(programs(channel), start, count), audio));
            }
            case "/v1/radio/promo_list":
            case "/v1/radio/hot_list": {
                List<JSONObject> found = new ArrayList<JSONObject>(filter(channels(), c -> !live(c)));
                if (path.endsWith("hot_list")) found.sort((x, y) -> Long.compare(((Number) y.get("plays")).longValue(), ((Number) x.get("plays")).longValue()));
                return o("data", o("total", (long) found.size(), "id_list", a(slice(found, start, count), c -> id(c))));
            }
            default:
                return null;
        }
    }

    private static Object himalayaOld(String path, Map<String, String> q) {
        long page = num(q, "page", 1), perPage = num(q, "per_page", 20);
        Function<JSONObject, Object> album = c -> o("id", id(c), "title", s(c, "title"), "nickname", s(c, "host"), "tags", s(categoryOf(c), "name"), "intro", s(c, "desc"),
                "cover_url_small", img("3rd.ximalaya.com", id(c)), "cover_url_large", img("3rd.ximalaya.com", "large" + id(c)),
                "tracks_count", (long) programs(c).size(), "plays_count", c.get("plays"));
        Function<JSONObject, Object> track = x -> o("id", id(x), "title", s(x, "title"), "nickname", x.containsKey("channel") ? s((JSONObject) x.get("channel"), "host") : null,
                "cover_url_small", img("3rd.ximalaya.com", id(x)), "cover_url_middle", img("3rd.ximalaya.com", "middle" + id(x)), "cover_url_large", img("3rd.ximalaya.com", "large" + id(x)),
                "play_url_32", media("3rd.ximalaya.com", id(x)), "created_at", date(x).replace(' ', 'T') + ":00+08:00");
        String[] part = path.split("/");
        if (path.equals("/categories")) return o("categories", a(categories(), c -> o("id", id(c), "title", s(c, "name"), "cover_url", img("3rd.ximalaya.com", id(c)))));
        if (part.length == 4 && part[1].equals("categories")) {
            JSONObject category = byId(categories(), part[2]);
            if (category == null) return null;
            if (part[3].equals("tags")) return o("tags", a(tags(category), t -> o("name", s(t, "name"), "cover_url_small", img("3rd.ximalaya.com", id(t)))));
            JSONObject tag = null;
            for (JSONObject t : tags(category)) if (s(t, "name").equals(q.get("tag"))) tag = t;
            return tag == null || !part[3].equals("hot_albums") ? null : o("albums", a(page(onDemandUnder(s(tag, "id")), page, perPage), album));
        }
        if (part.length == 4 && part[1].equals("albums") && part[3].equals("tracks")) {
            JSONObject channel = byId(channels(), part[2]);
            return channel == null || live(channel) ? null : o("total_count", (long) programs(channel).size(), "album", o("tracks", a(page(programs(channel), page, perPage), track)));
        }
        if (path.equals("/search/albums")) return o("albums", a(page(filter(channelsMatching(q.get("q")), c -> !live(c)), page, perPage), album));
        if (path.equals("/search/tracks")) return o("tracks", a(page(programsMatching(q.get("q")), page, perPage), track));
        return null;
    }

    private static Object himalaya(String path, Map<String, String> q) {
        long page = num(q, "page", 1), count = num(q, "count", 20);
        Function<JSONObject, Object> album = c -> o("id", id(c), "album_title", s(c, "title"), "album_intro", s(c, "desc"), "album_tags", s(categoryOf(c), "name"), "nickname", s(c, "host"),
                "cover_url_small", img("api.ximalaya.com", id(c)), "cover_url_large", img("api.ximalaya.com", "large" + id(c)),
                "include_track_count", (long) programs(c).size(), "play_count", c.get("plays"), "kind", live(c) ? "radio" : "album");
        Function<JSONObject, Object> track = x -> o("id", id(x), "track_title", s(x, "title"), "nickname", x.containsKey("channel") ? s((JSONObject) x.get("channel"), "host") : null,
                "cover_url_small", img("api.ximalaya.com", id(x)), "cover_url_middle", img("api.ximalaya.com", "middle" + id(x)), "cover_url_large", img("api.ximalaya.com", "large" + id(x)),
                "duration", x.get("duration"), "play_url_32", media("api.ximalaya.com", id(x)), "created_at", ((Number) x.get("date")).longValue() * 1000,
                "subordinated_album", x.containsKey("channel") ? o("id", id((JSONObject) x.get("channel")), "album_title", s((JSONObject) x.get("channel"), "title")) : null);
        Function<JSONObject, Object> word = x -> o("search_word", s(x, "title"), "keyword", s(x, "title"));
        switch (path) {
            case "/categories/list":
                return o("categories", a(categories(), c -> o("id", id(c), "category_name", s(c, "name"), "cover_url_small", img("api.ximalaya.com", id(c)))));
            case "/v2/tags/list": {
                JSONObject parent = byId(categories(), q.get("category_id"));
                if (parent != null && q.get("parent") != null) {
                    JSONObject tag = null;
                    for (JSONObject t : tags(parent)) if (s(t, "name").equals(q.get("parent"))) tag = t;
                    parent = tag;
                }
                if (parent == null) return null;
                List<JSONObject> found = tags(parent);
                return o("total_count", (long) found.size(), "tags", a(q.containsKey("page") ? page(found, page, count) : found,
                        t -> o("tag_name", s(t, "name"), "cover_url_small", img("api.ximalaya.com", id(t)), "children", (long) tags(t).size())));
            }
            case "/v2/albums/list": {
                JSONObject category = byId(categories(), q.get("category_id"));
                if (category == null) return null;
                JSONObject owner = category;
                for (JSONObject t : allBelow(category)) {
                    if (s(t, "name").equals(q.get("tag_name"))) owner = t;
                }
                List<JSONObject> found = channelsUnder(s(owner, "id"));
                return o("total_count", (long) found.size(), "albums", a(page(found, page, count), album));
            }
            case "/live/schedules": {
                JSONObject channel = byId(channels(), q.get("radio_id"));
                return channel == null || !live(channel) ? null : o("play_url", media("api.ximalaya.com", "live" + id(channel)), "total_count", (long) programs(channel).size(),
                        "schedules", a(programs(channel), x -> o("id", id(x), "program_name", s(x, "title"), "start_time", s(x, "start"), "end_time", s(x, "end"), "announcer", s(x, "host"))));
            }
            case "/albums/browse": {
                JSONObject channel = byId(channels(), q.get("album_id"));
                if (channel == null || live(channel)) return null;
                List<JSONObject> found = new ArrayList<JSONObject>(programs(channel));
                if ("desc".equals(q.get("sort"))) Collections.reverse(found);
                return o("total_count", (long) found.size(), "tracks", a(page(found, page, count), track));
            }
            case "/search/albums":
            case "/search/radios": {
                boolean radios = path.endsWith("radios");
                List<JSONObject> found = filter(channelsMatching(q.get("q")), c -> live(c) == radios);
                return o("total_count", (long) found.size(), path.substring("/search/".length()), a(page(found, page, count), album));
            }
            case "/search/tracks": {
                List<JSONObject> found = programsMatching(q.get("q"));
                return o("total_count", (long) found.size(), "tracks", a(page(found, page, count), track));
            }
            case "/search/hot_words":
                return o("hot_words", a(slice(filter(channels(), c -> !live(c)), 0, num(q, "top", 10)), word));
            case "/search/suggest_words":
                return o("keywords", a(filter(channels(), c -> s(c, "title").toLowerCase().startsWith(String.valueOf(q.get("q")).toLowerCase())), word));
            default:
                return null;
        }
    }

    private static List<JSONObject> allBelow(JSONObject node) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject child : tags(node)) {
            found.add(child);
            found.addAll(allBelow(child));
        }
        return found;
    }

    private static Object kaola(String path, Map<String, String> q) {
        long page = num(q, "page", 1), size = num(q, "size", 20);
        Function<JSONObject, Object> content = c -> o("cid", s(c, "id"), "name", s(c, "title"), "description", s(c, "desc"), "categoryName", s(categoryOf(c), "name"),
                "img", img("open.kaolafm.com", id(c)), "type", live(c) ? "3" : "0");
        Function<JSONObject, Object> audio = x -> o("aid", s(x, "id"), "title", s(x, "title"), "albumName", x.containsKey("channel") ? s((JSONObject) x.get("channel"), "title") : null,
                "cover", img("open.kaolafm.com", id(x)), "playurl", media("open.kaolafm.com", id(x)), "publishDate", x.containsKey("date") ? String.valueOf(((Number) x.get("date")).longValue() * 1000) : null);
        switch (path) {
            case "/v1/app/active":
            case "/v1/app/init":
                // The openid is made from the device id that the request sends, with a fixed
                // prefix. No server-side registration happens, so the same device id always gets
                // the same openid, and a missing one gives "standin-null".
                return o("result", o("openid", "standin-" + q.get("deviceid")));
            case "/v1/category/sublist": {
                String cid = q.get("cid");
                List<JSONObject> found = cid == null || cid.isEmpty() ? categories() : node(cid) == null ? null : tags(node(cid));
                return found == null ? null : o("result", a(found, c -> o("cid", s(c, "id"), "name", s(c, "name"), "logo", img("open.kaolafm.com", id(c)),
                        "hassub", tags(c).isEmpty() ? "0" : "1", "type", c.containsKey("type") ? s(c, "type") : "tag")));
            }
            case "/v1/content/list": {
                List<JSONObject> found = channelsUnder(q.get("cid"));
                return found == null ? null : o("result", o("total", String.valueOf(found.size()), "list", a(page(found, page, size), content)));
            }
            case "/v1/audio/list":
            case "/v1/radio/playlist": {
                JSONObject channel = byId(channels(), q.get(path.endsWith("playlist") ? "rid" : "aid"));
                if (channel == null) return null;
                List<JSONObject> found = programsOf(channel);
                return o("result", o("total", String.valueOf(found.size()), "list", a(path.endsWith("playlist") ? found : page(found, page, size), audio)));
            }
            case "/v1/content/search": {
                List<Object> found = new ArrayList<Object>(a(channelsMatching(q.get("q")), content));
                for (JSONObject x : programsMatching(q.get("q"))) {
                    JSONObject channel = (JSONObject) x.get("channel");
                    found.add(o("type", "1", "cid", s(x, "id"), "name", s(x, "title"), "categoryName", s(categoryOf(channel), "name"), "img", img("open.kaolafm.com", id(x)),
                            "playUrl", media("open.kaolafm.com", id(x)), "albumId", id(channel), "albumName", s(channel, "title")));
                }
                return o("result", o("total", String.valueOf(found.size()), "list", page(found, page, size)));
            }
            default:
                return null;
        }
    }

    private static Object ifengOld(Map<String, String> q) {
        long page = num(q, "page", 1), perCount = num(q, "percount", 20);
        switch (String.valueOf(q.get("action"))) {
            case "getCategoryList":
                return o("data", a(categories(), c -> o("cid", s(c, "id"), "cname", s(c, "name"), "clogo", img("diantai.ifeng.com", id(c)))));
            case "getProgramList": {
                List<JSONObject> found = onDemandUnder(q.get("cid"));
                return found == null ? null : o("totalCount", String.valueOf(found.size()), "data", a(page(found, page, perCount), c -> o("programid", s(c, "id"),
                        "programname", s(c, "title"), "description", s(c, "desc"), "compere", s(c, "host"), "programlogo", img("diantai.ifeng.com", id(c)))));
            }
            case "getProgramAudio": {
                JSONObject channel = byId(channels(), q.get("pid"));
                return channel == null || live(channel) ? null : o("totalCount", String.valueOf(programs(channel).size()), "data", a(page(programs(channel), page, perCount),
                        x -> o("resourceid", s(x, "id"), "title", s(x, "title"), "compere", s(channel, "host"), "programname", s(channel, "title"),
                                "bigimgpath", img("diantai.ifeng.com", id(x)), "filepath", media("diantai.ifeng.com", id(x)), "createdTime", date(x))));
            }
            default:
                return null;
        }
    }

    /** Paths /fm/read/fmd/api/{appid}/{token}/{sign}/{arguments...}/{name}_210.html */
    private static Object ifengNew(String path) {
        String[] part = path.split("/");
        if (part.length < 9 || !path.startsWith("/fm/read/fmd/api/") || !path.endsWith("_210.html")) return null;
        String name = part[part.length - 1].replace("_210.html", "");
        // The signature comes first and may hold any text, so the arguments are taken from the end.
        int n = name.equals("getCategory") ? 0 : name.equals("getChildCategory") ? 1 : name.equals("search") ? 3 : 2;
        String[] arg = java.util.Arrays.copyOfRange(part, part.length - 1 - n, part.length - 1);
        Function<JSONObject, Object> tag = t -> o("id", s(t, "id"), "nodeName", s(t, "name"), "nodeLogo", img("fm.ifeng.com", id(t)));
        Function<JSONObject, Object> program = c -> o("id", s(c, "id"), "programName", s(c, "title"), "programDetails", s(c, "desc"), "compere", s(c, "host"),
                "img100_100", img("fm.ifeng.com", id(c)), "img370_370", img("fm.ifeng.com", "m" + id(c)), "img640_640", img("fm.ifeng.com", "l" + id(c)));
        Function<JSONObject, Object> resource = x -> {
            JSONObject channel = (JSONObject) x.get("channel");
            return o("id", s(x, "id"), "title", s(x, "title"), "compere", s(channel, "host"), "programName", s(channel, "title"), "programId", s(channel, "id"),
                    "img100_100", img("fm.ifeng.com", id(x)), "img194_194", img("fm.ifeng.com", id(x)), "img180_240", img("fm.ifeng.com", "p" + id(x)), "img370_370", img("fm.ifeng.com", "m" + id(x)),
                    "img640_640", img("fm.ifeng.com", "l" + id(x)), "audiolist", a(Collections.singletonList(x), f -> o("filePath", media("fm.ifeng.com", id(f)))), "createdTime", s(x, "date"));
        };
        if (name.equals("getCategory")) {
            return o("code", "0", "data", o("list", a(categories(), c -> o("id", s(c, "id"), "channelName", s(c, "name"), "channelContent", a(tags(c),
                    t -> o("id", id(t), "nodeName", s(t, "name"), "nodeLogo", img("fm.ifeng.com", id(t))))))));
        }
        if (name.equals("getChildCategory")) {
            JSONObject node = node(arg[0]);
            return node == null ? null : o("code", "0", "data", a(tags(node), tag));
        }
        if (name.equals("getProgramByCid")) {
            List<JSONObject> found = onDemandUnder(arg[1]);
            return found == null ? null : o("code", "0", "data", o("listCount", (long) found.size(), "list", a(page(found, Long.parseLong(arg[0]), 10), program)));
        }
        if (name.equals("getResourceByPid")) {
            JSONObject channel = byId(channels(), arg[1]);
            if (channel == null || live(channel)) return null;
            List<JSONObject> found = programsOf(channel);
            return o("code", "0", "data", o("count", String.valueOf(found.size()), "list", a(page(found, Long.parseLong(arg[0]), 10), resource)));
        }
        if (name.equals("search")) {
            long page = Long.parseLong(arg[2]);
            List<JSONObject> channels = filter(channelsMatching(arg[0]), c -> !live(c));
            List<JSONObject> found = programsMatching(arg[0]);
            return o("code", "0", "data", "1".equals(arg[1]) ? o("programCount", (long) channels.size(), "program", a(page(channels, page, 10), program))
                    : o("resourceCount", (long) found.size(), "resource", a(page(found, page, 10), resource)));
        }
        return null;
    }

    private static Object qingting(String path, Map<String, String> q) {
        String[] part = path.replaceFirst("^/v6/media", "").split("/");
        long page = num(q, "page", 1), size = num(q, "pagesize", 20);
        Function<JSONObject, Object> channel = c -> o("id", id(c), "title", s(c, "title"), "description", s(c, "desc"), "type", live(c) ? "live" : "ondemand", "podcaster", s(c, "host"),
                "thumbs", o("small_thumb", img("api.open.qingting.fm", id(c)), "large_thumb", img("api.open.qingting.fm", "large" + id(c))), "program_count", (long) programs(c).size());
        Function<JSONObject, Object> program = x -> o("id", id(x), "title", s(x, "title"), "duration", x.get("duration"), "update_time", date(x), "type", "program",
                "url", media("api.open.qingting.fm", id(x)), "thumb", img("api.open.qingting.fm", id(x)),
                "channel", x.containsKey("channel") ? o("id", id((JSONObject) x.get("channel")), "title", s((JSONObject) x.get("channel"), "title"), "podcaster", s((JSONObject) x.get("channel"), "host")) : null);
        if (part.length == 2 && part[1].equals("categories")) {
            return o("total", (long) categories().size(), "data", a(categories(), c -> o("id", id(c), "name", s(c, "name"), "type", s(c, "type"))));
        }
        if (part.length == 4 && part[1].equals("categories") && part[3].equals("attributes")) {
            JSONObject owner = byId(categories(), part[2]);
            if (owner != null && q.get("parent") != null) owner = byId(allBelow(owner), q.get("parent"));
            if (owner == null) return null;
            List<JSONObject> found = tags(owner);
            return o("total", (long) found.size(), "data", a(q.containsKey("page") ? page(found, page, size) : found, t -> o("id", id(t), "name", s(t, "name"), "children", (long) tags(t).size())));
        }
        if (part.length == 4 && part[1].equals("categories") && part[3].equals("channels")) {
            List<JSONObject> found = channelsUnder(part[2]);
            if (found == null) return null;
            if (q.get("type") != null) found = filter(found, c -> q.get("type").equals(live(c) ? "live" : "ondemand"));
            return o("total", (long) found.size(), "data", a(page(found, page, size), channel));
        }
        if (part.length == 4 && part[3].equals("programs") && (part[1].equals("channellives") || part[1].equals("channelondemands"))) {
            JSONObject found = byId(channels(), part[2]);
            if (found == null || live(found) != part[1].equals("channellives")) return null;
            if (live(found)) {
                return o("url", media("api.open.qingting.fm", "live" + id(found)), "total", (long) programs(found).size(), "data", a(programs(found),
                        x -> o("id", id(x), "title", s(x, "title"), "start_time", s(x, "start"), "end_time", s(x, "end"), "broadcaster", s(x, "host"))));
            }
            return o("total", (long) programs(found).size(), "data", a(page(programs(found), page, size), program));
        }
        if (part.length == 2 && part[1].equals("search")) {
            List<Object> found = new ArrayList<Object>(a(channelsMatching(q.get("k")), channel));
            found.addAll(a(programsMatching(q.get("k")), program));
            return o("total", (long) found.size(), "data", found);
        }
        return null;
    }

    private static Object soundbar() {
        List<JSONObject> playlists = list(music, "playlists");
        // The tracks' uri values and the playlists' picture links come from media and img. The
        // picture links get the fixed PNG bytes, and the track uris get the 404 answer, not audio.
        // Every playlist also gets an empty uri and artist.
        JSONArray answer = a(playlists, p -> o("title", s(p, "title"), "cp_id", s(p, "id"), "cp_type", "1210", "picture", img("soundbar.example", id(p)), "type", "playlist",
                "uri", "", "artist", "", "desc", s(p, "title"), "tracks", a(songs(p), x -> o("cp_id", s(x, "id"), "cp_type", "1210", "title", s(x, "title"),
                        "artist", s(artistOf(x), "name"), "album", s(albumOf(x), "title"), "picture", img("soundbar.example", id(x)), "uri", media("soundbar.example", id(x))))));
        for (JSONObject c : filter(channels(), SourcesServer::live)) {
            answer.add(o("title", s(c, "title"), "cp_id", s(c, "id"), "cp_type", "1204", "picture", img("soundbar.example", id(c)), "type", "stream",
                    "uri", "x-mi://cp/stream?cp=1204&id=" + s(c, "id"), "artist", s(c, "host"), "desc", s(c, "desc")));
        }
        return o("count", (long) answer.size(), "playlists", answer);
    }

    // ---- request reading ----

    public static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").trim(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    values.put(pair, "");
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
