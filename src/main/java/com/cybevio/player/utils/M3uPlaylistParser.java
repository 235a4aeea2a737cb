/*
 * Downloads an M3U or M3U8 playlist over HTTP and turns it into a list of Channel objects.
 * loadAsync runs fetchAndParse on the IO dispatcher for coroutine callers. fetchAndParse uses the
 * shared client, reads the body up to a size cap and hands the text to parse. parse walks the
 * lines in order: an #EXTINF line starts a pending entry, #EXTGRP can override its group, and the
 * next non-comment line supplies its stream URL and emits the channel. Every failure is logged and
 * yields an empty list rather than an exception.
 */
package com.cybevio.player.utils;

import android.util.Log;

import com.cybevio.player.data.model.Channel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads remote M3U / M3U8 playlists and converts them into {@link Channel} objects.
 */
public final class M3uPlaylistParser {

    private static final String TAG = "M3uPlaylistParser";
    private static final String DEFAULT_CATEGORY = "General";

    /** Hard cap on the downloaded playlist size. */
    private static final long MAX_BYTES = 64L * 1024L * 1024L;

    /**
     * One client is shared by all calls so connections are reused; redirects are followed,
     * including between http and https, and the long read timeout leaves time for large playlists.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    private M3uPlaylistParser() {
    }

    /**
     * Follows the Kotlin suspend-function convention: the result is either the channel list or the
     * coroutine-suspended marker, and completion receives the list when the IO-dispatcher block
     * finishes.
     */
    public static Object loadAsync(
            final String url,
            Continuation<? super List<Channel>> completion
    ) {
        return BuildersKt.withContext(Dispatchers.getIO(), new LoadBlock(url), completion);
    }

    /** Fetches and parses a playlist. Returns an empty list on any failure. */
    public static List<Channel> fetchAndParse(final String rawUrl) {
        // The same empty list is returned on every early exit and after any caught exception, so
        // callers never see null.
        final ArrayList<Channel> out = new ArrayList<>();
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return out;
        }
        Response response = null;
        try {
            // The URL is trimmed before use; a malformed URL makes the builder throw, which the
            // catch below turns into an empty result.
            final Request request = new Request.Builder()
                    .url(rawUrl.trim())
                    .header("User-Agent", "VXPlayer/1.2.5")
                    .header("Accept", "*/*")
                    .build();
            response = CLIENT.newCall(request).execute();
            // Any non-2xx status counts as failure, and the body is not read.
            if (!response.isSuccessful()) {
                Log.w(TAG, "Playlist request failed: HTTP " + response.code());
                return out;
            }
            final ResponseBody body = response.body();
            if (body == null) {
                Log.w(TAG, "Playlist response had no body");
                return out;
            }
            final String text = readAll(body);
            final List<Channel> parsed = parse(text);
            Log.d(TAG, "Parsed " + parsed.size() + " channels from M3U playlist");
            return parsed;
        } catch (Exception exception) {
            Log.e(TAG, "Failed to load M3U playlist: " + exception.getClass().getSimpleName()
                    + (exception.getMessage() == null ? "" : ": " + exception.getMessage()));
        } finally {
            // Closing here releases the connection on every path, including the early returns and
            // the exception path; a failure during close is swallowed so it cannot hide the
            // result.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                    // no-op
                }
            }
        }
        return out;
    }

    /** Parses M3U/M3U8 text into channels. Skips unrecognized lines; only entries followed by a URL are kept. */
    public static List<Channel> parse(final String text) {
        final ArrayList<Channel> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        String normalized = text;
        // A UTF-8 byte order mark decodes to U+FEFF, which would otherwise stop the first line
        // from matching "#EXTM3U" or "#EXTINF".
        if (normalized.charAt(0) == '\ufeff') {
            normalized = normalized.substring(1);
        }
        // CRLF is listed first so it counts as a single break; any empty pieces that do appear are
        // skipped below anyway.
        final String[] lines = normalized.split("\r\n|\n|\r");
        PendingEntry pending = null;
        int index = 0;
        for (final String rawLine : lines) {
            final String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A new #EXTINF replaces the pending entry, so an earlier #EXTINF that never received
            // a URL is dropped.
            if (line.startsWith("#EXTINF")) {
                pending = parseExtInf(line);
                continue;
            }
            // Every other directive, such as #EXTM3U, is ignored here unless it is an #EXTGRP line
            // that follows an #EXTINF.
            if (line.startsWith("#")) {
                applyExtGrp(pending, line);
                continue;
            }
            // A non-comment line is the stream URL for the most recent #EXTINF entry.
            if (pending != null) {
                // index counts only emitted channels and starts at 1, so ids run m3u-1, m3u-2 and
                // so on in output order, even when entries without URLs were skipped.
                index++;
                out.add(pending.toChannel(index, line));
                pending = null;
            }
        }
        return out;
    }

    private static PendingEntry parseExtInf(final String line) {
        final PendingEntry entry = new PendingEntry();
        // Format: #EXTINF:<duration> attr="value" attr="value",<channel name>
        final String body = line.substring("#EXTINF".length());
        final int colon = body.indexOf(':');
        final String attrAndName;
        // Without a colon the whole remainder is scanned, so "#EXTINF,Name" still yields the name
        // "Name".
        if (colon >= 0) {
            attrAndName = body.substring(colon + 1);
        } else {
            attrAndName = body;
        }
        // Everything after the first comma outside a quoted value is the display name, and
        // attributes are read only from the part before it. For #EXTINF:-1 tvg-id="x",News HD the
        // name is "News HD" and tvg-id is "x".
        int comma = -1;
        // A quote opens only directly after '=', so a comma inside a value is not taken as the
        // name separator, and an apostrophe in unquoted text opens nothing. For tvg-name="A,
        // B",Show, the name is "Show".
        char quote = 0;
        for (int i = 0; i < attrAndName.length() && comma < 0; i++) {
            final char c = attrAndName.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if ((c == '"' || c == '\'') && i > 0 && attrAndName.charAt(i - 1) == '=') {
                quote = c;
            } else if (c == ',') {
                comma = i;
            }
        }
        // With no comma the whole string is read for attributes and the name stays empty.
        String attributes = attrAndName;
        if (comma >= 0) {
            attributes = attrAndName.substring(0, comma);
            final String name = attrAndName.substring(comma + 1).trim();
            if (!name.isEmpty()) {
                entry.name = name;
            }
        }
        entry.logo = attr(attributes, "tvg-logo");
        entry.group = attr(attributes, "group-title");
        entry.tvgId = attr(attributes, "tvg-id");
        // When the part after the comma is blank, tvg-name is used; if that is empty too,
        // toChannel later falls back to "Channel N".
        if (entry.name.isEmpty()) {
            entry.name = attr(attributes, "tvg-name");
        }
        return entry;
    }

    /**
     * Sets the group only on an entry that is still waiting for its URL; an #EXTGRP line seen
     * before any #EXTINF is ignored. A non-empty value replaces group-title.
     */
    private static void applyExtGrp(final PendingEntry entry, final String line) {
        if (entry == null) {
            return;
        }
        if (line.startsWith("#EXTGRP:")) {
            final String group = line.substring("#EXTGRP:".length()).trim();
            if (!group.isEmpty()) {
                entry.group = group;
            }
        }
    }

    private static String attr(final String source, final String key) {
        if (source == null || source.isEmpty()) {
            return "";
        }
        int search = 0;
        while (search < source.length()) {
            final int found = source.indexOf(key, search);
            if (found < 0) {
                return "";
            }
            boolean startsClean = found == 0 || Character.isWhitespace(source.charAt(found - 1));
            int after = found + key.length();
            if (startsClean && after < source.length() && source.charAt(after) == '=') {
                int valueStart = after + 1;
                if (valueStart >= source.length()) {
                    return "";
                }
                char quote = source.charAt(valueStart);
                if (quote == '"' || quote == '\'') {
                    int close = source.indexOf(quote, valueStart + 1);
                    if (close < 0) {
                        return "";
                    }
                    return source.substring(valueStart + 1, close).trim();
                }
                int end = valueStart;
                while (end < source.length() && !Character.isWhitespace(source.charAt(end))) {
                    end++;
                }
                return source.substring(valueStart, end).trim();
            }
            // After a false match the search resumes past it, so a later, properly delimited
            // occurrence can still be found.
            search = found + key.length();
        }
        return "";
    }

    /**
     * Reads the body in 16 KiB chunks. As soon as the running total passes MAX_BYTES, the loop
     * stops and the chunk that crossed the cap is not kept, so at most MAX_BYTES bytes are
     * decoded. Decoding is always UTF-8, and malformed bytes become replacement characters.
     */
    private static String readAll(final ResponseBody body) throws Exception {
        final InputStream stream = body.byteStream();
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[16 * 1024];
        long total = 0L;
        int read;
        while ((read = stream.read(chunk)) != -1) {
            total += read;
            if (total > MAX_BYTES) {
                Log.w(TAG, "Playlist exceeds size cap, truncating at " + MAX_BYTES + " bytes");
                break;
            }
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Fields default to "" rather than null, so the parsing code and toChannel test them with
     * isEmpty.
     */
    private static final class PendingEntry {
        String name = "";
        String logo = "";
        String group = "";
        String tvgId = "";

        /**
         * Empty strings are mapped here: a blank name becomes "Channel " plus the index, a blank
         * logo or tvg-id becomes null, and a blank group becomes DEFAULT_CATEGORY in one argument
         * and null in the next.
         */
        Channel toChannel(final int index, final String streamUrl) {
            return new Channel(
                    "m3u-" + index,
                    name.isEmpty() ? ("Channel " + index) : name,
                    streamUrl,
                    logo.isEmpty() ? null : logo,
                    group.isEmpty() ? DEFAULT_CATEGORY : group,
                    group.isEmpty() ? null : group,
                    1L,
                    tvgId.isEmpty() ? null : tvgId,
                    true,
                    false,
                    0L,
                    null
            );
        }
    }

    /**
     * The block passed to withContext ignores its scope and simply runs the blocking fetchAndParse
     * on the dispatcher's thread.
     */
    private static final class LoadBlock implements Function2<CoroutineScope, Continuation<? super List<Channel>>, Object> {
        private final String url;

        LoadBlock(final String url) {
            this.url = url;
        }

        @Override
        public Object invoke(CoroutineScope scope, Continuation<? super List<Channel>> continuation) {
            return fetchAndParse(url);
        }
    }
}
