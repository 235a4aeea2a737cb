// A stand-in for an IPTV provider's Xtream server, for tests and the start: the JDK's HTTP server on a
// loopback port, computing its replies from the request and its data file, stubs/data/xtream.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers player_api.php (the account check and the get_* actions), xmltv.php, and the stream paths
 * /live|movie|series/U/P/ID.ext, /U/P/ID, /timeshift/U/P/DURATION/START/ID.ext and
 * /streaming/timeshift.php. Every stream is the same two seconds of silent AAC in MPEG-TS, made here;
 * a .m3u8 request gets an HLS playlist of one such segment. Guide times in the data file are minutes
 * from the top of the current hour, so the guide is always current. A user whose active_cons has
 * reached max_connections gets 458 for a stream; {@link #requests} keeps each request's path and query.
 */
public final class XtreamServer {

    private static final byte[] MEDIA = makeTs();

    private final JsonObject data;
    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1. */
    public XtreamServer() throws IOException {
        data = JsonParser.parseString(Files.readString(MakerServer.DATA.resolve("xtream.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] s = path.substring(1).split("/");
            if (path.equals("/player_api.php")) {
                api(ex, q);
            } else if (path.equals("/xmltv.php")) {
                xmltv(ex, q);
            } else if (path.equals("/streaming/timeshift.php")) {
                media(ex, "timeshift", q.get("username"), q.get("password"), q.getOrDefault("stream", ""));
            } else if (s.length == 4 && List.of("live", "movie", "series").contains(s[0])) {
                media(ex, s[0], s[1], s[2], s[3]);
            } else if (s.length == 6 && s[0].equals("timeshift")) {
                // The duration and start segments of this path are ignored, as are any such
                // parameters sent to timeshift.php. Every archive request therefore gets the same
                // two-second clip, whereas a real Xtream server returns the recording from that
                // start for that span.
                media(ex, "timeshift", s[1], s[2], s[5]);
            } else if (s.length == 3) {
                media(ex, "live", s[0], s[1], s[2]);
            } else {
                MakerServer.reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            MakerServer.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // player_api.php: wrong credentials get {"user_info":{"auth":0}}, as a real server answers; an
    // expired line gets its account but nothing else.
    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject user = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        JsonElement reply;
        if (action.equals("get_timeshift")) {
            media(ex, "timeshift", q.get("username"), q.get("password"), q.getOrDefault("stream_id", ""));
            return;
        } else if (user == null || !action.isEmpty() && !status(user).equals("Active")) {
            reply = JsonParser.parseString("{\"user_info\":{\"auth\":0}}");
        } else {
            String cat = q.get("category_id");
            reply = switch (action) {
                case "" -> account(user);
                case "get_live_categories" -> data.get("live_categories");
                case "get_vod_categories" -> data.get("vod_categories");
                case "get_series_categories" -> data.get("series_categories");
                case "get_live_streams" -> list("live_streams", cat);
                case "get_vod_streams" -> list("vod_streams", cat);
                case "get_series" -> list("series", cat);
                case "get_vod_info" -> vodInfo(q.get("vod_id"));
                case "get_series_info" -> seriesInfo(q.get("series_id"));
                case "get_short_epg" -> epg(q.get("stream_id"), false, Integer.parseInt(q.getOrDefault("limit", "4")));
                case "get_simple_data_table" -> epg(q.get("stream_id"), true, Integer.MAX_VALUE);
                default -> new JsonArray();
            };
        }
        MakerServer.reply(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject account(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.addProperty("auth", 1);
        info.addProperty("status", status(user));
        info.addProperty("message", "");
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("url", "127.0.0.1");
        serverInfo.addProperty("port", String.valueOf(server.getAddress().getPort()));
        serverInfo.addProperty("server_protocol", "http");
        serverInfo.addProperty("timezone", "UTC");
        serverInfo.addProperty("timestamp_now", now());
        serverInfo.addProperty("time_now", format("yyyy-MM-dd HH:mm:ss", now()));
        JsonObject reply = new JsonObject();
        reply.add("user_info", info);
        reply.add("server_info", serverInfo);
        return reply;
    }

    /** The entries of a list, optionally of one category, without the members other replies carry. */
    private JsonArray list(String name, String categoryId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (categoryId != null && !categoryId.equals(o.get("category_id").getAsString())) continue;
            o.remove("info");
            o.remove("episodes");
            out.add(o);
        }
        return out;
    }

    private JsonObject vodInfo(String id) {
        JsonObject vod = find("vod_streams", "stream_id", id), reply = new JsonObject();
        if (vod == null) {
            reply.add("info", new JsonArray());
            return reply;
        }
        JsonObject movieData = vod.deepCopy();
        reply.add("info", movieData.remove("info"));
        reply.add("movie_data", movieData);
        return reply;
    }

    private JsonObject seriesInfo(String id) {
        JsonObject series = find("series", "series_id", id), reply = new JsonObject();
        JsonArray seasons = new JsonArray();
        reply.add("seasons", seasons);
        if (series == null) return reply;
        JsonObject info = series.deepCopy(), episodes = info.remove("episodes").getAsJsonObject();
        for (String season : episodes.keySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("season_number", Integer.parseInt(season));
            s.addProperty("name", "Season " + season);
            s.addProperty("episode_count", episodes.getAsJsonArray(season).size());
            seasons.add(s);
        }
        reply.add("info", info);
        reply.add("episodes", episodes);
        return reply;
    }

    // get_short_epg: the current programme and the ones after it. get_simple_data_table: all of them,
    // with now_playing, and has_archive for ended programmes within the channel's archive days.
    private JsonObject epg(String streamId, boolean table, int limit) {
        JsonObject stream = find("live_streams", "stream_id", streamId), reply = new JsonObject();
        JsonArray listings = new JsonArray();
        reply.add("epg_listings", listings);
        if (stream == null) return reply;
        long now = now(), archiveFrom = now - stream.get("tv_archive_duration").getAsLong() * 86400;
        boolean archive = stream.get("tv_archive").getAsInt() == 1;
        for (JsonObject p : programmes(stream)) {
            long start = p.get("start").getAsLong(), stop = p.get("stop").getAsLong();
            if (!table && stop <= now) continue;
            if (listings.size() >= limit) break;
            JsonObject o = new JsonObject();
            o.addProperty("id", streamId + "_" + start);
            o.addProperty("epg_id", streamId);
            o.addProperty("title", b64(p.get("title").getAsString()));
            o.addProperty("lang", "en");
            o.addProperty("start", format("yyyy-MM-dd HH:mm:ss", start));
            o.addProperty("end", format("yyyy-MM-dd HH:mm:ss", stop));
            o.addProperty("description", b64(p.get("description").getAsString()));
            o.addProperty("channel_id", stream.get("epg_channel_id").getAsString());
            o.addProperty("start_timestamp", String.valueOf(start));
            o.addProperty("stop_timestamp", String.valueOf(stop));
            if (table) {
                o.addProperty("now_playing", start <= now && now < stop ? 1 : 0);
                o.addProperty("has_archive", archive && stop <= now && start >= archiveFrom ? 1 : 0);
            }
            listings.add(o);
        }
        return reply;
    }

    private void xmltv(HttpExchange ex, Map<String, String> q) throws IOException {
        if (user(q.get("username"), q.get("password")) == null) {
            MakerServer.reply(ex, 401, "text/plain", new byte[0]);
            return;
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"Xtream stand-in\">\n");
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            JsonObject s = e.getAsJsonObject();
            x.append("<channel id=\"").append(esc(s.get("epg_channel_id").getAsString())).append("\"><display-name>")
                    .append(esc(s.get("name").getAsString())).append("</display-name></channel>\n");
        }
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            for (JsonObject p : programmes(e.getAsJsonObject())) {
                x.append("<programme start=\"").append(format("yyyyMMddHHmmss +0000", p.get("start").getAsLong()))
                        .append("\" stop=\"").append(format("yyyyMMddHHmmss +0000", p.get("stop").getAsLong()))
                        .append("\" channel=\"").append(esc(e.getAsJsonObject().get("epg_channel_id").getAsString()))
                        .append("\"><title lang=\"en\">").append(esc(p.get("title").getAsString()))
                        .append("</title><desc lang=\"en\">").append(esc(p.get("description").getAsString()))
                        .append("</desc></programme>\n");
            }
        }
        MakerServer.reply(ex, 200, "application/xml", x.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The stream's programmes with start and stop turned into Unix seconds. */
    private List<JsonObject> programmes(JsonObject stream) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray list = data.getAsJsonObject("epg").getAsJsonArray(stream.get("stream_id").getAsString());
        long hour = now() / 3600 * 3600;
        for (JsonElement e : list == null ? new JsonArray() : list) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("start", hour + p.get("start").getAsLong() * 60);
            p.addProperty("stop", hour + p.get("stop").getAsLong() * 60);
            out.add(p);
        }
        return out;
    }

    // A stream: 401 for wrong credentials, 403 for an expired line, 458 for a line at its connection
    // limit, 404 for an unknown id (or a timeshift of a channel without archive).
    private void media(HttpExchange ex, String kind, String username, String password, String file) throws IOException {
        JsonObject user = user(username, password);
        if (user == null || !status(user).equals("Active")) {
            MakerServer.reply(ex, user == null ? 401 : 403, "text/plain", new byte[0]);
            return;
        }
        // active_cons is read as stored in the data file, and nothing served here ever raises or
        // lowers it. A real Xtream server counts the line's open connections, but here the 458
        // reply comes only from data whose active_cons already equals or exceeds max_connections.
        if (user.get("active_cons").getAsInt() >= user.get("max_connections").getAsInt()) {
            MakerServer.reply(ex, 458, "text/plain", new byte[0]);
            return;
        }
        String id = file.replaceFirst("\\.[^.]*$", "");
        JsonObject live = find("live_streams", "stream_id", id);
        boolean known = switch (kind) {
            case "live" -> live != null;
            case "timeshift" -> live != null && live.get("tv_archive").getAsInt() == 1;
            case "movie" -> find("vod_streams", "stream_id", id) != null;
            default -> episode(id);
        };
        if (!known) {
            MakerServer.reply(ex, 404, "text/plain", new byte[0]);
        } else if (file.endsWith(".m3u8")) {
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:2.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
            MakerServer.reply(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        } else {
            MakerServer.reply(ex, 200, "video/mp2t", MEDIA);
        }
    }

    private boolean episode(String id) {
        for (JsonElement s : data.getAsJsonArray("series")) {
            for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("episodes").entrySet()) {
                for (JsonElement e : season.getValue().getAsJsonArray()) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(id)) return true;
                }
            }
        }
        return false;
    }

    private JsonObject user(String username, String password) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.get("password").getAsString().equals(password)) return u;
        }
        return null;
    }

    /** The data's status, or "Expired" once exp_date (Unix seconds; null for none) has passed. */
    private static String status(JsonObject user) {
        JsonElement exp = user.get("exp_date");
        return exp != null && !exp.isJsonNull() && exp.getAsLong() < now() ? "Expired" : user.get("status").getAsString();
    }

    private JsonObject find(String list, String key, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String format(String pattern, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // The media: 86 ADTS frames (mono AAC-LC, 44.1 kHz, 1024 samples each) of the 4-byte silent raw
    // block, in one PES on PID 0x100 with PTS 0, after a PAT and a PMT (PID 0x1000, stream type 0x0F).
    private static byte[] makeTs() {
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        es.writeBytes(new byte[] {0, 0, 1, (byte) 0xC0, (byte) ((8 + 86 * 11) >> 8), (byte) (8 + 86 * 11),
                (byte) 0x80, (byte) 0x80, 5, 0x21, 0, 1, 0, 1});
        for (int i = 0; i < 86; i++) {
            es.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 11 >> 3, (byte) ((11 & 7) << 5 | 0x1F),
                    (byte) 0xFC, 0, 0, 0, 7});
        }
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        packets(ts, 0, psi(0x00, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xF0, 0x00));
        packets(ts, 0x1000, psi(0x02, 0x00, 0x01, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00, 0x0F, 0xE1, 0x00, 0xF0, 0x00));
        packets(ts, 0x100, es.toByteArray());
        return ts.toByteArray();
    }

    /** A PSI section after its pointer field: table id, section length, the body, then its CRC-32/MPEG-2. */
    private static byte[] psi(int tableId, int... body) {
        int[] section = new int[body.length + 3];
        section[0] = tableId;
        section[1] = 0xB0;
        section[2] = body.length + 4;
        System.arraycopy(body, 0, section, 3, body.length);
        int crc = 0xFFFFFFFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int b : section) {
            out.write(b);
            crc ^= b << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        out.writeBytes(new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
        return out.toByteArray();
    }

    /** Splits a payload into 188-byte packets, the last one filled out by adaptation-field stuffing. */
    private static void packets(ByteArrayOutputStream out, int pid, byte[] payload) {
        for (int off = 0, cc = 0; off < payload.length; off += 184, cc++) {
            int n = Math.min(184, payload.length - off), pad = 184 - n;
            out.writeBytes(new byte[] {0x47, (byte) ((off == 0 ? 0x40 : 0) | pid >> 8), (byte) pid,
                    (byte) ((pad > 0 ? 0x30 : 0x10) | cc & 0x0F)});
            if (pad > 0) out.write(pad - 1);
            if (pad > 1) out.write(0);
            for (int i = 2; i < pad; i++) out.write(0xFF);
            out.write(payload, off, n);
        }
    }
}
