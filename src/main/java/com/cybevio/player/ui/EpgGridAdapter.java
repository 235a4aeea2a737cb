/*
 * Builds a program guide grid in which each RecyclerView row shows a channel pane and a
 * horizontally scrollable lane of one day's programmes, placed at pxPerMinute pixels per minute
 * from dayStart. When a row is bound, it resolves the channel's guide key and caches it in the
 * shared channelKeys map. It then either reuses an LruCache entry keyed by guide key and day, or
 * loads the programmes on EpgStore.READ_EXECUTOR and posts the result back to the main thread. A
 * per-row loadToken, incremented on every bind and recycle, discards stale loads and scroll
 * retries. Rows report their own scrolls through Listener, and the offset stored by
 * setGlobalScrollX is applied to each row once its lane is measured.
 */
package com.cybevio.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cybevio.player.R;
import com.cybevio.player.data.epg.EpgStore;
import com.cybevio.player.data.model.Channel;
import com.cybevio.player.data.model.EpgProgram;
import com.cybevio.player.utils.AppLanguageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class EpgGridAdapter extends RecyclerView.Adapter<EpgGridAdapter.RowHolder> {

    public interface Listener {
        void onHorizontalScroll(int scrollX, HorizontalScrollView origin);
        void onChannelClick(Channel channel);
        void onProgramClick(Channel channel, EpgProgram program);
    }

    /**
     * Background loads post their results through this handler, so the cache write and the view
     * updates run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Each entry weighs its number of programmes, so 20,000 caps the total programmes held rather
     * than the number of entries; three days of 300 programmes weigh 900. An empty list still
     * weighs 1, so it can be stored and evicted like any other entry.
     */
    private final LruCache<String, List<EpgProgram>> cache = new LruCache<String, List<EpgProgram>>(20_000) {
        @Override protected int sizeOf(String key, List<EpgProgram> value) { return Math.max(1, value.size()); }
    };
    /**
     * Maps a channel id to its guide key. This map is supplied by the caller and is written to by
     * keyFor.
     */
    private final Map<String, String> channelKeys;
    private final SimpleDateFormat timeFormat;
    private final Listener listener;
    private final float pxPerMinute;
    private final int dayWidth;

    private long dayStart;
    private long dayEnd;
    private int globalScrollX;

    public EpgGridAdapter(Context context, Map<String, String> channelKeys, float pxPerMinute, Listener listener) {
        this.context = context;
        this.timeFormat = new SimpleDateFormat("HH:mm", AppLanguageManager.getLocale(context));
        this.channelKeys = channelKeys;
        this.pxPerMinute = pxPerMinute;
        // The width of a full 24-hour lane; at 4 px per minute this is round(1440 × 4) = 5760 px.
        this.dayWidth = Math.round(1440f * pxPerMinute);
        this.listener = listener;
    }

    /**
     * Does not evict the cache, because cache keys include dayStart and entries for other days
     * cannot be confused with this one.
     */
    public void setChannels(List<Channel> channels, long dayStart) {
        this.channels.clear();
        this.channels.addAll(channels);
        this.dayStart = dayStart;
        // The day is a fixed 86,400,000 ms window starting at the caller's dayStart.
        this.dayEnd = dayStart + 24L * 60L * 60_000L;
        notifyDataSetChanged();
    }

    public void setDay(long dayStart) {
        this.dayStart = dayStart;
        this.dayEnd = dayStart + 24L * 60L * 60_000L;
        cache.evictAll();
        notifyDataSetChanged();
    }

    public void clearCache() {
        cache.evictAll();
        notifyDataSetChanged();
    }

    /**
     * Only stores the offset and does not scroll any row. Rows pick it up the next time they bind
     * or render, through scrollRowWhenReady.
     */
    public void setGlobalScrollX(int scrollX) {
        this.globalScrollX = scrollX;
    }

    public int getDayWidth() {
        return dayWidth;
    }

    public Channel getChannel(int position) {
        if (position < 0 || position >= channels.size()) return null;
        return channels.get(position);
    }

    /**
     * An id already mapped to null counts as having no guide and is not resolved again. Other
     * missing ids call EpgStore.resolveKey, and only non-null results are stored, so a channel
     * that resolves to null is looked up again on every bind.
     */
    private String keyFor(Channel channel) {
        String key = channelKeys.get(channel.getId());
        if (key == null && !channelKeys.containsKey(channel.getId())) {
            key = EpgStore.resolveKey(context, channel);
            if (key != null) channelKeys.put(channel.getId(), key);
        }
        return key;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg_grid_row, parent, false);
        return new RowHolder(root);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.bind(channels.get(position));
    }

    @Override
    public void onViewRecycled(RowHolder holder) {
        // Invalidate any pending program-load callback from the previous channel before recycling
        // this row for another channel.
        holder.loadToken++;
        // Clearing the channel also makes the identity check in any in-flight load callback fail.
        holder.channel = null;
        // Cancels a pending logo load so it cannot land in the row after it is reused.
        Glide.with(context).clear(holder.logo);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    final class RowHolder extends RecyclerView.ViewHolder {
        final LinearLayout channelPane;
        final ImageView logo;
        final TextView channelName;
        final TextView channelNow;
        final HorizontalScrollView hsv;
        final FrameLayout content;
        Channel channel;
        int loadToken;

        RowHolder(View itemView) {
            super(itemView);
            channelPane = itemView.findViewById(R.id.channel_pane);
            logo = itemView.findViewById(R.id.channel_logo);
            channelName = itemView.findViewById(R.id.channel_name);
            channelNow = itemView.findViewById(R.id.channel_now);
            hsv = itemView.findViewById(R.id.program_scroll);
            content = itemView.findViewById(R.id.program_content);
            // Exposes the lane's scroll view through the row's tag, so code holding only itemView
            // can reach it.
            itemView.setTag(hsv);
            content.getLayoutParams().width = dayWidth;
            content.setMinimumWidth(dayWidth);
            hsv.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> {
                // Reports only real horizontal movement, and passes this row's scroll view as the
                // origin.
                if (oldX != scrollX && listener != null) listener.onHorizontalScroll(scrollX, hsv);
            });
        }

        void bind(Channel channel) {
            this.channel = channel;
            // The token captured here ties the asynchronous load and the scroll retries to this
            // particular bind.
            int token = ++loadToken;
            channelName.setText(channel.getName());

            if (channel.getLogo() != null && !channel.getLogo().isEmpty()) {
                Glide.with(context).load(channel.getLogo())
                        .placeholder(R.drawable.ic_tv_category)
                        .error(R.drawable.ic_tv_category)
                        .into(logo);
            } else {
                logo.setImageResource(R.drawable.ic_tv_category);
            }

            channelNow.setText(AppLanguageManager.getString(R.string.l10n_loading));
            channelPane.setOnClickListener(v -> {
                if (listener != null) listener.onChannelClick(channel);
            });

            // Size the lane to the full day before the programmes are loaded.
            content.getLayoutParams().width = dayWidth;
            content.setMinimumWidth(dayWidth);
            content.requestLayout();
            // Tries to align the lane with the shared offset before any programmes exist, so the
            // row does not sit at zero while loading.
            scrollRowWhenReady(hsv, token, 0);

            String key = keyFor(channel);
            if (key == null) {
                channelNow.setText(AppLanguageManager.getString(R.string.l10n_no_epg_info));
                // With no guide key, the row renders the empty-lane placeholder instead of
                // programmes.
                renderPrograms(channel, new ArrayList<>());
                return;
            }

            // For example, guide key "news" and dayStart 86400000 give the cache key
            // "news|86400000".
            String cacheKey = key + "|" + dayStart;
            List<EpgProgram> cached = cache.get(cacheKey);
            if (cached != null) {
                channelNow.setText(summary(cached));
                renderPrograms(channel, cached);
                return;
            }

            // The day is read here, on the main thread, so a day switched before the load runs
            // cannot put another day's programmes under this day's key.
            final long start = dayStart, end = dayEnd;
            EpgStore.READ_EXECUTOR.execute(() -> {
                List<EpgProgram> result = EpgStore.loadPrograms(context, key, start, end);
                MAIN.post(() -> {
                    // The result is cached even when the row has moved on, so the next bind of
                    // this channel and day finds it without another load.
                    cache.put(cacheKey, result);
                    // Drops the result if the row was rebound, recycled, or now shows a different
                    // channel.
                    if (token != loadToken || this.channel == null || !this.channel.getId().equals(channel.getId())) return;
                    channelNow.setText(summary(result));
                    renderPrograms(channel, result);
                });
            });
        }

        /**
         * Reports "now" only when the current time falls inside the displayed day and inside a
         * programme. Otherwise it reports the first programme in list order that starts after now,
         * which is not necessarily the earliest one. For a past day, no programme starts after
         * now, so it falls back to the no-current-programme text.
         */
        private String summary(List<EpgProgram> programs) {
            if (programs == null || programs.isEmpty()) return AppLanguageManager.getString(R.string.l10n_no_epg_info);
            long now = System.currentTimeMillis();
            boolean todayIsVisible = now >= dayStart && now < dayEnd;
            EpgProgram next = null;
            for (EpgProgram program : programs) {
                if (todayIsVisible && now >= program.getStartTime() && now < program.getEndTime()) {
                    return AppLanguageManager.getString(R.string.l10n_now_prefix, program.getTitle());
                }
                if (program.getStartTime() > now && next == null) next = program;
            }
            if (next != null) return AppLanguageManager.getString(R.string.l10n_next_prefix, next.getTitle());
            return AppLanguageManager.getString(R.string.l10n_no_current_programme);
        }

        /**
         * Render the programmes of the selected day as one lane.
         *
         * Programmes are clipped to the day, and overlapping programmes are clipped with a moving
         * cursor so they do not draw over each other. Without programmes a single unavailable-guide
         * block is shown.
         */
        private void renderPrograms(Channel channel, List<EpgProgram> programs) {
            // The row is reused, so the previous channel's cells must be removed first.
            content.removeAllViews();
            if (programs == null || programs.isEmpty()) {
                TextView empty = new TextView(context);
                empty.setText(AppLanguageManager.getString(R.string.l10n_no_guide_info));
                empty.setTextColor(0xFF5F7B91);
                empty.setTextSize(11);
                empty.setGravity(Gravity.CENTER_VERTICAL);
                empty.setPadding(dp(12), 0, dp(12), 0);
                empty.setBackgroundResource(R.drawable.bg_epg_program_past);
                // The placeholder has a fixed width of 340 dp, independent of dayWidth.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(340), FrameLayout.LayoutParams.MATCH_PARENT);
                lp.leftMargin = dp(4);
                lp.topMargin = dp(4);
                lp.bottomMargin = dp(4);
                content.addView(empty, lp);
                scrollRowWhenReady(hsv, loadToken, 0);
                return;
            }

            long now = System.currentTimeMillis();
            // The cursor holds the end of the last drawn cell, so overlapping programmes are
            // trimmed: A from 10:00 to 11:00 followed by B from 10:30 to 11:30 draws B from 11:00.
            // A programme entirely covered by an earlier one is skipped.
            long cursor = Long.MIN_VALUE;
            for (EpgProgram program : programs) {
                // Clips each programme to the day, so one running across midnight is cut at the
                // lane edges.
                long start = Math.max(program.getStartTime(), dayStart);
                long end = Math.min(program.getEndTime(), dayEnd);
                if (end <= start) continue;
                if (start < cursor) start = cursor;
                if (end <= start) continue;

                // A programme clipped to start at 02:30 sits 150 minutes in, giving 150 × 4 = 600
                // px at 4 px per minute.
                int left = Math.round(((start - dayStart) / 60_000f) * pxPerMinute);
                // Leaves a 3 dp gap between cells, with a floor of 18 dp. At density 2, a 5-minute
                // programme at 4 px per minute gives 20 − 6 = 14 px, which is raised to 36 px.
                int width = Math.round(((end - start) / 60_000f) * pxPerMinute) - dp(3);
                if (width < dp(18)) width = dp(18);

                // The live and past states use the programme's unclipped times, not the clipped
                // ones.
                boolean current = now >= program.getStartTime() && now < program.getEndTime();
                boolean past = program.getEndTime() <= now;
                TextView cell = new TextView(context);
                String rawTitle = program.getTitle() == null ? AppLanguageManager.getString(R.string.l10n_no_title) : program.getTitle();
                String rawTime = timeFormat.format(new Date(program.getStartTime())) + " – "
                        + timeFormat.format(new Date(program.getEndTime()));
                String clock = (current ? AppLanguageManager.getString(R.string.l10n_live_badge) + " • " : "") + rawTime;

                SpannableStringBuilder builder = new SpannableStringBuilder(rawTitle);
                builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, rawTitle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The time line is added only to cells wider than 58 dp; narrower cells show the
                // title alone.
                if (width > dp(58)) {
                    builder.append("\n").append(clock);
                    int clockStart = rawTitle.length() + 1;
                    builder.setSpan(new RelativeSizeSpan(0.82f), clockStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(current ? 0xFFE3F2FD : past ? 0xFF6F8499 : 0xFF9FC3DA),
                            clockStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                cell.setText(builder);
                cell.setTextColor(past ? 0xFFA8BECC : Color.WHITE);
                cell.setTextSize(12);
                cell.setMaxLines(2);
                cell.setEllipsize(TextUtils.TruncateAt.END);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setPadding(dp(8), 0, dp(6), 0);
                cell.setFocusable(true);
                cell.setClickable(true);
                cell.setBackgroundResource(current ? R.drawable.bg_epg_program_live : past ? R.drawable.bg_epg_program_past : R.drawable.bg_epg_program);
                if (past) cell.setAlpha(0.78f);
                cell.setContentDescription(rawTitle + ", " + clock);
                cell.setOnClickListener(v -> {
                    if (listener != null) listener.onProgramClick(channel, program);
                });

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.leftMargin = left;
                lp.topMargin = dp(4);
                lp.bottomMargin = dp(4);
                content.addView(cell, lp);
                // The cursor advances to the clipped end of the cell just drawn.
                cursor = end;
            }
            // Dynamic layout changes may not include a scroll event; keep the newly rebuilt row
            // aligned with the shared horizontal scroll position once the lane becomes measurable.
            scrollRowWhenReady(hsv, loadToken, 0);
        }

        /**
         * Checks every 32 ms, up to 20 times (about 640 ms), until the scroll view has a width and
         * its lane is within 8 dp of dayWidth. It then scrolls to globalScrollX, clamped at 0. A
         * changed token stops the retries once the row is rebound or recycled.
         */
        private void scrollRowWhenReady(HorizontalScrollView scrollView, int token, int attempts) {
            if (token != loadToken) return;
            View child = scrollView.getChildAt(0);
            boolean measured = scrollView.getWidth() > 0 && child != null && child.getWidth() >= dayWidth - dp(8);
            if (measured) {
                scrollView.scrollTo(Math.max(0, globalScrollX), 0);
                return;
            }
            if (attempts < 20) {
                scrollView.postDelayed(() -> scrollRowWhenReady(scrollView, token, attempts + 1), 32L);
            }
        }

        private int dp(int value) {
            // Converts dp to px by rounding; at density 2.0, dp(12) returns 24.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
