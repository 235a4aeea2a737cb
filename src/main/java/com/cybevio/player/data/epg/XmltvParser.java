/*
 * Turns an XMLTV stream into channel and programme callbacks in one forward pass. parse walks the
 * top-level events and hands each channel or programme start tag to a helper, which reads up to
 * that element's matching end tag so that the outer loop resumes right after it. Programme times
 * pass through parseTime into epoch millis. Programmes that lack an attribute or have a bad
 * interval are dropped without a callback. The running programme count drives the progress reports
 * and the cancellation check.
 */
package com.cybevio.player.data.epg;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Streams an XMLTV document with Android's XmlPullParser, calling back per
 * channel and per programme. Never loads the whole file into memory.
 *
 * <p>Callbacks are invoked on the caller thread.
 */
public final class XmltvParser {

    /** XMLTV timestamps look like "20240131201500 +0100" or "20240131201500". */
    private static final Pattern DIGITS = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{2})(\\d{2})");

    /**
     * A channel reaches onChannel only with an id and at least one non-blank display name.
     */
    public interface Callback {
        void onChannel(ChannelInfo channel);
        void onProgram(Program program);
        /** Called every 1024 programmes and once at the end. */
        void onProgress(int programsParsed);
        /** Return true to abort the parse. */
        boolean isCancelled();
    }

    public static final class ChannelInfo {
        public final String id;                 // xmltv channel id
        public final List<String> displayNames; // all <display-name> values
        ChannelInfo(String id, List<String> displayNames) {
            this.id = id;
            this.displayNames = displayNames;
        }
    }

    /**
     * Filled by parseProgramme; reported programmes have endTime after startTime, both in epoch
     * millis, and a non-blank title.
     */
    public static final class Program {
        public String channelId;
        public String channelName;
        public long startTime;
        public long endTime;
        public String title;
        public String description;
        public String category;
        public String icon;
        public String rating;
    }

    private XmltvParser() {}

    /**
     * Returns the count passed to onProgram; cancellation surfaces as InterruptedException, and
     * parser or stream errors propagate to the caller.
     */
    public static int parse(InputStream in, Callback cb) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        int programs = 0;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("channel".equals(name)) {
                    parseChannel(parser, cb);
                } else if ("programme".equals(name)) {
                    Program p = parseProgramme(parser);
                    if (p != null) {
                        cb.onProgram(p);
                        programs++;
                        if ((programs & 1023) == 0) {
                            cb.onProgress(programs);
                            // Cancellation is checked only after a 1024-programme progress report,
                            // so a document with fewer programmes is never cancelled.
                            if (cb.isCancelled()) {
                                throw new InterruptedException("XMLTV sync cancelled");
                            }
                        }
                    }
                }
            }
            // The helpers leave the parser on their element's own end tag, so this next() moves
            // past it.
            event = parser.next();
        }
        cb.onProgress(programs);
        return programs;
    }

    /**
     * The id must be read while the parser is still on the channel start tag.
     */
    private static void parseChannel(XmlPullParser p, Callback cb) throws Exception {
        String id = p.getAttributeValue(null, "id");
        List<String> names = new ArrayList<>(2);
        // The start and end tags of one element share a depth, so the loop stops at this channel's
        // own end tag, not at a nested one.
        int depth = p.getDepth();
        int event = p.next();
        while (!(event == XmlPullParser.END_TAG && p.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "display-name".equals(p.getName())) {
                // nextText leaves the parser on display-name's deeper end tag, which does not end
                // the loop.
                String text = p.nextText();
                if (text != null && text.trim().length() > 0) names.add(text.trim());
            }
            event = p.next();
        }
        if (id != null && !names.isEmpty()) cb.onChannel(new ChannelInfo(id, names));
    }

    private static Program parseProgramme(XmlPullParser p) throws Exception {
        String startAttr = p.getAttributeValue(null, "start");
        String stopAttr = p.getAttributeValue(null, "stop");
        String channelId = p.getAttributeValue(null, "channel");
        // Skipping to the end tag keeps the outer loop aligned on the next sibling.
        if (startAttr == null || stopAttr == null || channelId == null) {
            skipElement(p, p.getDepth());
            return null;
        }
        Program prog = new Program();
        prog.channelId = channelId;
        prog.startTime = parseTime(startAttr);
        prog.endTime = parseTime(stopAttr);
        // parseTime yields 0 for malformed input, so this rejects bad timestamps as well as empty
        // or reversed intervals.
        if (prog.startTime <= 0 || prog.endTime <= prog.startTime) {
            skipElement(p, p.getDepth());
            return null;
        }
        int depth = p.getDepth();
        int event = p.next();
        while (!(event == XmlPullParser.END_TAG && p.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = p.getName();
                if ("title".equals(name)) {
                    prog.title = p.nextText();
                } else if ("desc".equals(name)) {
                    prog.description = p.nextText();
                } else if ("category".equals(name)) {
                    // Only the first category is kept; later ones are read and discarded.
                    if (prog.category == null) prog.category = p.nextText();
                    else p.nextText();
                } else if ("icon".equals(name)) {
                    if (prog.icon == null) prog.icon = p.getAttributeValue(null, "src");
                } else if ("rating".equals(name)) {
                    // Each rating overwrites the previous one, so the final rating's value,
                    // possibly null, is kept.
                    prog.rating = readRating(p);
                }
            }
            event = p.next();
        }
        // Blank titles get the placeholder; non-blank titles stay untrimmed.
        if (prog.title == null || prog.title.trim().isEmpty()) prog.title = "No title";
        if (prog.description != null) prog.description = prog.description.trim();
        return prog;
    }

    /**
     * Returns the last value child's text, or null if there is none, and leaves the parser on the
     * rating end tag.
     */
    private static String readRating(XmlPullParser p) throws Exception {
        String value = null;
        int depth = p.getDepth();
        int event = p.next();
        while (!(event == XmlPullParser.END_TAG && p.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "value".equals(p.getName())) {
                value = p.nextText();
            }
            event = p.next();
        }
        return value;
    }

    /**
     * depth is that of the start tag the parser currently sits on.
     */
    private static void skipElement(XmlPullParser p, int depth) throws Exception {
        int event = p.next();
        while (!(event == XmlPullParser.END_TAG && p.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            event = p.next();
        }
    }

    /** @return epoch millis, or 0 when the value is malformed. */
    public static long parseTime(String raw) {
        if (raw == null) return 0;
        raw = raw.trim();
        Matcher m = DIGITS.matcher(raw);
        // The first 14-digit run anywhere in the string supplies the date and time.
        if (!m.find()) return 0;
        long offsetMinutes = 0;
        Matcher o = OFFSET.matcher(raw);
        boolean hasOffset = o.find();
        try {
            // With an offset, the digits are read as UTC and the offset is removed afterwards;
            // otherwise the device's default time zone applies.
            Calendar cal = hasOffset
                    ? Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
                    : Calendar.getInstance();
            cal.clear();
            // Calendar months are zero-based, hence the minus one.
            cal.set(Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)));
            long base = cal.getTimeInMillis();
            if (hasOffset) {
                long mins = Long.parseLong(o.group(2)) * 60 + Long.parseLong(o.group(3));
                offsetMinutes = ("+".equals(o.group(1)) ? 1 : -1) * mins;
                // Example: "20240131201500 +0100" reads as 20:15 UTC with an offset of +60
                // minutes, so 3,600,000 ms is subtracted, giving 19:15 UTC.
                return base - offsetMinutes * 60_000;
            }
            return base;
        } catch (Exception ignored) {
            // Parse failures map to 0, which parseProgramme rejects.
            return 0;
        }
    }
}
