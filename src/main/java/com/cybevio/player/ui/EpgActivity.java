/*
 * Shows a one-day TV guide grid for the cached live channels, filtered by a favorites toggle and a
 * name search, with a timeline header and a line marking the current time. Channel preparation and
 * guide-key resolution run on EpgStore.READ_EXECUTOR over a snapshot of the channel list; their
 * results are posted to the main thread, which is the only place allChannels, channelKeys and
 * lastProgramCount are replaced. When the guide is empty or older than twelve hours a sync starts;
 * if one is already running, syncPoll checks every second and redraws once it ends. Every row, the
 * timeline and the now line follow one shared horizontal offset, scrollX.
 */
package com.cybevio.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybevio.player.R;
import com.cybevio.player.data.epg.EpgStore;
import com.cybevio.player.data.model.Channel;
import com.cybevio.player.data.model.EpgProgram;
import com.cybevio.player.ui.player.PlayerActivity;
import com.cybevio.player.utils.AppLanguageManager;
import com.cybevio.player.utils.FavoritesManager;
import com.cybevio.player.utils.SecureContentCache;
import com.cybevio.player.utils.SecurePreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Triple;

/**
 * Every UI field below is touched only on the main thread; background work reaches them through
 * ui.post.
 */
public final class EpgActivity extends AppCompatActivity {
    private static final String TAG = "EpgActivity";
    /**
     * Twelve hours, 43,200,000 ms; a last sync older than this makes loadChannels start a refresh
     * even when programmes exist.
     */
    private static final long REFRESH_AFTER_MS = 12L * 60L * 60L * 1000L;

    private RecyclerView programList;
    private HorizontalScrollView timelineScroll;
    private LinearLayout timelineLabels;
    private LinearLayout syncBar;
    private LinearLayout guideLoading;
    private LinearLayout guideEmpty;
    private View nowLine;
    private TextView dateText;
    private TextView favoritesChip;
    private TextView todayChip;
    private TextView tomorrowChip;
    private TextView syncStatus;
    private TextView syncCount;
    private TextView footer;
    private TextView emptyTitle;
    private TextView emptySub;
    private TextView loadingTitle;
    private TextView loadingSub;
    private EditText searchInput;

    private EpgGridAdapter adapter;

    /**
     * After preparation this holds channels with a guide key first, then the rest, each group in
     * cache order; applyFilters filters it in that order.
     */
    private final List<Channel> allChannels = new ArrayList<>();
    /**
     * Maps channel id to guide key. The same map object is passed to the adapter at construction,
     * so updates clear and refill it instead of assigning a new map.
     */
    private final Map<String, String> channelKeys = new HashMap<>();
    /**
     * Main-thread handler for the clock loop, sync polling and every posted background result;
     * onDestroy removes all of them at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private boolean isToday = true;
    private boolean favoritesOnly = false;
    /**
     * Becomes true once applyFilters has scrolled to the initial position; selectDay resets it so
     * a day change scrolls again.
     */
    private boolean initialScrollDone = false;
    /**
     * Set while scrollTo is called on rows and the header, so any scroll report that comes back
     * through syncHorizontalScroll is ignored instead of spreading again.
     */
    private boolean syncingScroll = false;
    /**
     * Stays false until the first channel preparation posts back; until then the now line is kept
     * hidden.
     */
    private boolean dataPrepared = false;
    private int lastProgramCount = 0;
    /**
     * The last horizontal offset applied to all rows and the header; updateNowLine subtracts it to
     * place the line on screen.
     */
    private int scrollX = 0;
    /**
     * Pixels per minute of programme time, set to 2 dp in onCreate, so one hour is 120 dp and a
     * whole day 2,880 dp.
     */
    private float pxPerMinute;
    private int channelColWidth;
    private long todayStart;
    /**
     * Either todayStart or todayStart plus 24 hours; all x positions are minutes measured from
     * this instant.
     */
    private long dayStart;

    /**
     * Reposts itself every 30 seconds so the now line creeps forward; only onDestroy stops it.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            updateNowLine();
            ui.postDelayed(this, 30_000);
        }
    };

    /**
     * Waits out a sync started elsewhere: while EpgStore reports syncing it checks again in a
     * second, and afterwards it reads the stored programme count and either redraws with fresh
     * keys or shows the could-not-load state.
     */
    private final Runnable syncPoll = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            if (EpgStore.isSyncing()) {
                ui.postDelayed(this, 1000);
                return;
            }
            EpgStore.READ_EXECUTOR.execute(() -> {
                int count = EpgStore.getProgramCount(getApplicationContext());
                ui.post(() -> {
                    // The activity may finish while the count is being read, so the result is
                    // dropped then.
                    if (isFinishing() || isDestroyed()) return;
                    lastProgramCount = count;
                    hideSyncBar();
                    if (lastProgramCount > 0) {
                        guideLoading.setVisibility(View.GONE);
                        guideEmpty.setVisibility(View.GONE);
                        // Keys are resolved again because the finished sync may have changed which
                        // channels have programmes; the adapter cache is cleared only after the
                        // new keys are in place.
                        reloadKeysAsync(() -> {
                            if (adapter != null) adapter.clearCache();
                            applyFilters(false);
                            updateFooter();
                        });
                    } else {
                        showEmptyState(l10n(R.string.l10n_guide_couldnt_load), l10n(R.string.l10n_guide_no_programme_data));
                    }
                });
            });
        }
    };

    /**
     * Order matters: views must be bound before sizes and labels are set, and pxPerMinute must
     * exist before the timeline and adapter are built so both use one scale.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        bindViews();

        // On a density of 1 this gives 2 px per minute and a 240 px channel column; on a density
        // of 3 it gives 6 px and 720 px.
        pxPerMinute = dp(2);
        channelColWidth = dp(240);
        todayStart = startOfToday();
        dayStart = todayStart;

        updateDateLabel();
        buildTimeline();
        setupClickListeners();
        setupSearch();

        // The adapter shares channelKeys and the minute scale; its listener sends channel taps to
        // playback, programme taps to the details dialog, and row scrolls to syncHorizontalScroll.
        adapter = new EpgGridAdapter(this, channelKeys, pxPerMinute,
                new EpgGridAdapter.Listener() {
                    @Override public void onChannelClick(Channel channel) {
                        playChannel(channel);
                    }

                    @Override public void onProgramClick(Channel channel, EpgProgram program) {
                        // The dialog gets a callback so its play action starts the same channel.
                        EpgProgramDetailsDialog.show(EpgActivity.this, channel, program,
                                () -> playChannel(channel));
                    }

                    @Override public void onHorizontalScroll(int scrollX, HorizontalScrollView source) {
                        syncHorizontalScroll(scrollX, source);
                    }
                });
        programList.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, replacing the channel list redraws rows at once instead of
        // animating them.
        programList.setItemAnimator(null);
        programList.setAdapter(adapter);

        // Runs the first tick right away; before data is ready it just hides the now line.
        ui.post(clockTick);
        loadChannels();
    }

    @Override protected void onDestroy() {
        // Removes the clock loop, polling and any posted results; background tasks still running
        // later post into callbacks that check isFinishing or isDestroyed first.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindViews() {
        dateText = findViewById(R.id.epg_date);
        favoritesChip = findViewById(R.id.filter_favorites);
        todayChip = findViewById(R.id.filter_today);
        tomorrowChip = findViewById(R.id.filter_tomorrow);
        syncStatus = findViewById(R.id.sync_status);
        syncCount = findViewById(R.id.sync_count);
        footer = findViewById(R.id.guide_footer);
        emptyTitle = findViewById(R.id.empty_title);
        emptySub = findViewById(R.id.empty_sub);
        loadingTitle = findViewById(R.id.guide_loading_text);
        loadingSub = findViewById(R.id.guide_loading_sub);
        searchInput = findViewById(R.id.epg_search);
        programList = findViewById(R.id.program_list);
        timelineScroll = findViewById(R.id.timeline_scroll);
        timelineLabels = findViewById(R.id.timeline_labels);
        syncBar = findViewById(R.id.sync_bar);
        guideLoading = findViewById(R.id.guide_loading);
        guideEmpty = findViewById(R.id.guide_empty);
        nowLine = findViewById(R.id.now_line);

        // Matches the initial isToday value so the chips and the shown day agree.
        todayChip.setSelected(true);
    }

    private void setupClickListeners() {
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // Taps during a sync only show a message. Otherwise the full loading panel is used only
        // when there are no programmes yet; with data, the sync bar appears over the grid.
        findViewById(R.id.refresh_button).setOnClickListener(v -> {
            if (EpgStore.isSyncing()) {
                Toast.makeText(this, l10n(R.string.l10n_tv_guide_updating), Toast.LENGTH_SHORT).show();
                return;
            }
            startSync(lastProgramCount == 0);
        });
        // Flipping the toggle re-filters without moving the horizontal position.
        favoritesChip.setOnClickListener(v -> {
            favoritesOnly = !favoritesOnly;
            favoritesChip.setSelected(favoritesOnly);
            applyFilters(false);
        });
        todayChip.setOnClickListener(v -> selectDay(true));
        tomorrowChip.setOnClickListener(v -> selectDay(false));
    }

    private void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Every edit re-filters the whole channel list at once, with no delay between
            // keystrokes.
            @Override public void afterTextChanged(Editable s) {
                applyFilters(false);
            }
        });
    }

    /**
     * An empty live-channel cache ends here with a message asking the user to open live channels
     * first, and no sync is started.
     */
    private void loadChannels() {
        List<Channel> live = SecureContentCache.INSTANCE.getLiveChannels();
        if (live.isEmpty()) {
            showEmptyState(l10n(R.string.l10n_guide_open_live_first), l10n(R.string.l10n_guide_open_live_first_sub));
            guideLoading.setVisibility(View.GONE);
            return;
        }

        // The list is filled at once in cache order; the background step later replaces it with
        // the reordered list.
        allChannels.addAll(live);
        showLoading(l10n(R.string.l10n_guide_preparing), l10n(R.string.l10n_guide_preparing_sub));

        // The worker iterates a copy, so the main thread can clear and refill allChannels without
        // disturbing it.
        final List<Channel> snapshot = new ArrayList<>(live);
        EpgStore.READ_EXECUTOR.execute(() -> {
            EpgStore.preloadNameMap(getApplicationContext());
            Map<String, String> keys = new HashMap<>();
            List<Channel> withProgrammes = new ArrayList<>();
            List<Channel> withoutProgrammes = new ArrayList<>();
            for (Channel channel : snapshot) {
                String id = channel.getEpgId();
                // A missing or whitespace-only EPG id counts as no programmes; the id is stored
                // trimmed, so " news1 " is kept as "news1".
                if (id != null && id.trim().length() > 0) {
                    keys.put(channel.getId(), id.trim());
                    withProgrammes.add(channel);
                } else {
                    withoutProgrammes.add(channel);
                }
            }
            List<Channel> ordered = new ArrayList<>(snapshot.size());
            ordered.addAll(withProgrammes);
            ordered.addAll(withoutProgrammes);
            // Count and last sync time are read here on the worker so the main-thread step only
            // applies the results.
            int count = EpgStore.getProgramCount(getApplicationContext());
            long lastSync = EpgStore.getLastSync(getApplicationContext());
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                channelKeys.clear();
                channelKeys.putAll(keys);
                allChannels.clear();
                allChannels.addAll(ordered);
                dataPrepared = true;
                lastProgramCount = count;
                updateFooter();
                // A sync started elsewhere is joined by polling instead of starting a second one.
                if (EpgStore.isSyncing()) {
                    showSyncBar(l10n(R.string.l10n_guide_update_progress));
                    ui.postDelayed(syncPoll, 1000);
                    return;
                }

                // Example: a last sync 13 hours ago gives 46,800,000 ms, above the 43,200,000 ms
                // limit, so it is stale. A zero count also uses the full loading panel; stale data
                // uses only the sync bar. The grid is filled when the sync result arrives.
                boolean stale = lastSync == 0
                        || System.currentTimeMillis() - lastSync > REFRESH_AFTER_MS;
                if (count == 0 || stale) {
                    startSync(count == 0);
                    return;
                }

                guideLoading.setVisibility(View.GONE);
                guideEmpty.setVisibility(View.GONE);
                // The first display scrolls to the current time; later reloads keep the user's
                // position.
                applyFilters(!initialScrollDone);
                // Focus is requested after layout, and skipped when the empty message is showing.
                programList.post(() -> {
                    if (guideEmpty.getVisibility() != View.VISIBLE) {
                        programList.requestFocus();
                    }
                });
            });
        });
    }

    /**
     * Unlike loadChannels, which trusts the raw EPG id, this asks EpgStore.resolveKey for each
     * channel; a null key still goes into the map and puts the channel in the group without
     * programmes. onDone runs on the main thread after both fields are replaced, and not at all if
     * the activity is finishing.
     */
    private void reloadKeysAsync(Runnable onDone) {
        final List<Channel> snapshot = new ArrayList<>(allChannels);
        EpgStore.READ_EXECUTOR.execute(() -> {
            EpgStore.preloadNameMap(getApplicationContext());
            Map<String, String> keys = new HashMap<>();
            List<Channel> withProgrammes = new ArrayList<>();
            List<Channel> withoutProgrammes = new ArrayList<>();
            for (Channel channel : snapshot) {
                String key = EpgStore.resolveKey(getApplicationContext(), channel);
                keys.put(channel.getId(), key);
                if (key != null) {
                    withProgrammes.add(channel);
                } else {
                    withoutProgrammes.add(channel);
                }
            }
            List<Channel> ordered = new ArrayList<>(snapshot.size());
            ordered.addAll(withProgrammes);
            ordered.addAll(withoutProgrammes);
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                channelKeys.clear();
                channelKeys.putAll(keys);
                allChannels.clear();
                allChannels.addAll(ordered);
                if (onDone != null) onDone.run();
            });
        });
    }

    /**
     * showLoadingState picks the full loading panel (true) or the sync bar over the grid (false).
     * If a sync is already running, this only starts polling.
     */
    private void startSync(boolean showLoadingState) {
        if (EpgStore.isSyncing()) {
            showSyncBar(l10n(R.string.l10n_guide_update_progress));
            ui.postDelayed(syncPoll, 1000);
            return;
        }
        Triple<String, String, String> creds =
                new SecurePreferencesManager(this).getSavedCredentials();
        String host = creds.getFirst();
        String user = creds.getSecond();
        String pass = creds.getThird();
        // If any of host, user or password is null, no sync is made and the unconfigured message
        // is shown instead.
        if (host == null || user == null || pass == null) {
            showEmptyState(l10n(R.string.l10n_guide_playlist_unconfigured),
                    l10n(R.string.l10n_guide_playlist_unconfigured_sub));
            return;
        }
        if (showLoadingState) {
            showLoading(l10n(R.string.l10n_guide_downloading), l10n(R.string.l10n_guide_downloading_sub));
        } else {
            showSyncBar(l10n(R.string.l10n_guide_updating));
        }
        // The progress callback writes to the loading panel while it is visible and to the sync
        // bar otherwise, so progress appears wherever the user is looking.
        EpgStore.syncAsync(this, host, user, pass, allChannels,
                (status, programCount) -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (guideLoading.getVisibility() == View.VISIBLE) {
                        loadingTitle.setText(status);
                        loadingSub.setText(l10n(R.string.l10n_programmes_count, programCount));
                    } else {
                        syncStatus.setText(status);
                        syncCount.setText(formatCount(programCount));
                    }
                },
                result -> {
                    if (isFinishing() || isDestroyed()) return;
                    hideSyncBar();
                    // On success the stored count is updated at once, but the grid is redrawn only
                    // after keys are resolved again, since newly downloaded programmes can change
                    // which channels have a key.
                    if (result.success) {
                        lastProgramCount = result.programs;
                        guideLoading.setVisibility(View.GONE);
                        guideEmpty.setVisibility(View.GONE);
                        reloadKeysAsync(() -> {
                            if (adapter != null) adapter.clearCache();
                            applyFilters(!initialScrollDone);
                            updateFooter();
                            programList.post(() -> {
                                if (guideEmpty.getVisibility() != View.VISIBLE) {
                                    programList.requestFocus();
                                }
                            });
                        });
                        Toast.makeText(this,
                                l10n(R.string.l10n_tv_guide_updated, formatCount(result.programs)),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.w(TAG, "Guide sync failed: " + result.error);
                    // After a failure another sync may be running, so it is polled instead of
                    // showing an error.
                    if (EpgStore.isSyncing()) {
                        showSyncBar(l10n(R.string.l10n_guide_update_progress));
                        ui.postDelayed(syncPoll, 1000);
                        return;
                    }
                    // With earlier data the grid stays and only a message is shown; without it,
                    // the empty state shows the sync's error text or a check-your-connection
                    // message when the error is null.
                    if (lastProgramCount > 0) {
                        guideLoading.setVisibility(View.GONE);
                        applyFilters(false);
                        Toast.makeText(this, l10n(R.string.l10n_guide_refresh_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = result.error == null
                                ? l10n(R.string.l10n_guide_check_connection) : result.error;
                        showEmptyState(l10n(R.string.l10n_guide_couldnt_load), message);
                    }
                });
    }

    private void selectDay(boolean today) {
        isToday = today;
        todayChip.setSelected(today);
        tomorrowChip.setSelected(!today);
        // Tomorrow starts a fixed 86,400,000 ms after today's midnight.
        dayStart = today ? todayStart : todayStart + 24L * 60L * 60L * 1000L;
        updateDateLabel();
        // Cleared so applyFilters(true) scrolls again: for today to just before now, for tomorrow
        // to the start of the day.
        initialScrollDone = false;
        if (adapter != null) adapter.setDay(dayStart);
        applyFilters(true);
    }

    /**
     * The query is trimmed and lower-cased with Locale.ROOT and matched anywhere in the channel
     * name; the favorites check runs first. When nothing matches, the favorites message wins over
     * the search message, which wins over the general no-channels message.
     */
    private void applyFilters(boolean scrollToInitial) {
        String query = searchInput == null
                ? ""
                : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Channel> filtered = new ArrayList<>();
        FavoritesManager favorites = FavoritesManager.INSTANCE;
        for (Channel channel : allChannels) {
            if (favoritesOnly && !favorites.isFavoriteChannel(channel.getId())) continue;
            if (query.length() > 0
                    && !channel.getName().toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(channel);
        }

        if (adapter != null) adapter.setChannels(filtered, dayStart);
        if (filtered.isEmpty()) {
            if (favoritesOnly) {
                showEmptyState(l10n(R.string.l10n_guide_no_favorite_channels), l10n(R.string.l10n_guide_no_favorite_sub));
            } else if (query.length() > 0) {
                showEmptyState(l10n(R.string.l10n_guide_no_match), l10n(R.string.l10n_guide_no_match_sub));
            } else {
                showEmptyState(l10n(R.string.l10n_guide_no_channels), l10n(R.string.l10n_guide_no_channels_sub));
            }
            return;
        }

        guideEmpty.setVisibility(View.GONE);
        // The loading panel stays only while a sync runs and no programmes exist yet; otherwise
        // the grid is shown.
        if (EpgStore.isSyncing() && lastProgramCount == 0) {
            guideLoading.setVisibility(View.VISIBLE);
        } else {
            guideLoading.setVisibility(View.GONE);
        }
        if (scrollToInitial || !initialScrollDone) {
            initialScrollDone = true;
            scrollToInitialPosition();
        }
    }

    /**
     * For today the target is the current minute less 45 minutes of lead. Example at density 1 and
     * 14:30: 870 minutes gives nowX 1740, minus 90 px gives 1650. The result is then capped at the
     * day width minus the visible width, so the view never scrolls past the end of the day.
     */
    private void scrollToInitialPosition() {
        int target = 0;
        if (isToday) {
            int nowX = Math.round((System.currentTimeMillis() - dayStart)
                    / 60000f * pxPerMinute);
            target = Math.max(0, nowX - Math.round(pxPerMinute * 45f));
        }
        final int fTarget = target;
        // Runs after layout so getWidth returns the measured width; the channel column is
        // subtracted, and a viewport of zero or less counts as 1 px.
        programList.post(() -> {
            int viewportW = programList.getWidth() - channelColWidth;
            scrollToX(Math.min(fTarget, Math.max(0, adapter.getDayWidth()
                    - Math.max(viewportW, 1))));
        });
    }

    /**
     * Called when the user scrolls one row. If x has not changed, only the now line is updated;
     * otherwise the header and every other attached row are moved to x, skipping the row that
     * scrolled.
     */
    private void syncHorizontalScroll(int x, HorizontalScrollView source) {
        if (syncingScroll) return;
        if (scrollX == x) {
            updateNowLine();
            return;
        }
        syncingScroll = true;
        scrollX = x;
        if (timelineScroll != null) timelineScroll.scrollTo(x, 0);
        // Only rows currently attached to the RecyclerView are reached; each row's tag holds its
        // HorizontalScrollView.
        for (int i = 0; i < programList.getChildCount(); i++) {
            Object tag = programList.getChildAt(i).getTag();
            if (tag instanceof HorizontalScrollView) {
                HorizontalScrollView other = (HorizontalScrollView) tag;
                if (other != source && other.getScrollX() != x) other.scrollTo(x, 0);
            }
        }
        syncingScroll = false;
        updateNowLine();
    }

    /**
     * Programmatic scroll: unlike syncHorizontalScroll it also moves the source row and passes x
     * to the adapter through setGlobalScrollX.
     */
    private void scrollToX(int x) {
        syncingScroll = true;
        scrollX = x;
        adapter.setGlobalScrollX(x);
        if (timelineScroll != null) timelineScroll.scrollTo(x, 0);
        for (int i = 0; i < programList.getChildCount(); i++) {
            Object tag = programList.getChildAt(i).getTag();
            if (tag instanceof HorizontalScrollView) {
                ((HorizontalScrollView) tag).scrollTo(x, 0);
            }
        }
        syncingScroll = false;
        updateNowLine();
    }

    /**
     * Hidden for tomorrow, before data is ready, or with no day start. The line's screen x is the
     * channel column width plus the minute offset minus scrollX. Example at density 1: 240 + 1740
     * - 1650 = 330, so it is visible. It is hidden if it would sit over the channel column or past
     * the list's right edge.
     */
    private void updateNowLine() {
        if (nowLine == null) return;
        if (!isToday || !dataPrepared || dayStart == 0) {
            nowLine.setVisibility(View.INVISIBLE);
            return;
        }
        long nowMs = System.currentTimeMillis();
        int nowX = Math.round((nowMs - dayStart) / 60000f * pxPerMinute);
        float lineX = channelColWidth + nowX - scrollX;
        if (lineX < channelColWidth + 1 || lineX > programList.getWidth()) {
            nowLine.setVisibility(View.INVISIBLE);
        } else {
            nowLine.setVisibility(View.VISIBLE);
            nowLine.setX(lineX);
        }
    }

    /**
     * Builds 24 labels, each one hour of the minute scale wide, starting at 00:00, so label i
     * begins at i times the slot width, the same x scale the programme rows use.
     */
    private void buildTimeline() {
        timelineLabels.removeAllViews();
        int slot = Math.round(pxPerMinute * 60);
        for (int hour = 0; hour < 24; hour++) {
            TextView label = new TextView(this);
            // Locale.US keeps the hour digits in ASCII whatever the app language is.
            label.setText(String.format(Locale.US, "%02d:00", hour));
            label.setTextColor(0xFF7FA0B8);
            label.setTextSize(10);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(dp(8), 0, 0, 0);
            timelineLabels.addView(label, new LinearLayout.LayoutParams(
                    slot, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Uses the app-chosen locale from AppLanguageManager rather than the system default, and
     * formats the shown day rather than the current date.
     */
    private void updateDateLabel() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMMM d",
                AppLanguageManager.getLocale(this));
        dateText.setText(l10n(R.string.l10n_guide_date_24h, fmt.format(new Date(dayStart))));
    }

    /**
     * With no programmes the footer shows only a general source line; otherwise it shows the
     * programme count and how long ago the last sync was.
     */
    private void updateFooter() {
        if (lastProgramCount <= 0) {
            footer.setText(l10n(R.string.l10n_guide_data_provided_by_your_iptv_provider));
            return;
        }
        long lastSync = EpgStore.getLastSync(this);
        footer.setText(l10n(R.string.l10n_guide_footer, formatCount(lastProgramCount), relativeTime(lastSync)));
    }

    /**
     * Example: 150 minutes ago gives 2 hours, so the hours-ago form with 2 is used. A timestamp in
     * the future is clamped to zero and reads as just now; a zero or negative timestamp reads as
     * never.
     */
    private String relativeTime(long timestamp) {
        if (timestamp <= 0) return l10n(R.string.l10n_never);
        long minutes = Math.max(0, System.currentTimeMillis() - timestamp) / 60000L;
        if (minutes < 1) return l10n(R.string.l10n_just_now);
        if (minutes < 60) return l10n(minutes == 1 ? R.string.l10n_min_ago_one : R.string.l10n_min_ago, minutes);
        long hours = minutes / 60L;
        if (hours < 24) return l10n(hours == 1 ? R.string.l10n_hour_ago : R.string.l10n_h_ago, hours);
        long days = hours / 24L;
        return l10n(days == 1 ? R.string.l10n_day_ago : R.string.l10n_days_ago, days);
    }

    private void showLoading(String title, String sub) {
        guideEmpty.setVisibility(View.GONE);
        guideLoading.setVisibility(View.VISIBLE);
        loadingTitle.setText(title);
        loadingSub.setText(sub);
    }

    /**
     * The adapter's rows are cleared as well, so rows from an earlier list cannot show behind the
     * message.
     */
    private void showEmptyState(String title, String sub) {
        guideLoading.setVisibility(View.GONE);
        guideEmpty.setVisibility(View.VISIBLE);
        emptyTitle.setText(title);
        emptySub.setText(sub);
        if (adapter != null) adapter.setChannels(new ArrayList<>(), dayStart);
    }

    private void showSyncBar(String status) {
        syncBar.setVisibility(View.VISIBLE);
        syncStatus.setText(status);
        // The count starts blank; the sync progress callback fills it in.
        syncCount.setText("");
    }

    private void hideSyncBar() {
        syncBar.setVisibility(View.GONE);
    }

    /**
     * The extra keys are the names PlayerActivity reads; auto_play asks it to start playback at
     * once.
     */
    private void playChannel(Channel channel) {
        if (channel == null) return;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", channel.getUrl());
        intent.putExtra("channel_name", channel.getName());
        intent.putExtra("auto_play", true);
        startActivity(intent);
    }

    /**
     * Midnight at the start of today in the device's default time zone, computed once in onCreate.
     */
    private long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds comma grouping, for example 12345 becomes "12,345".
     */
    private String formatCount(int count) {
        return String.format(Locale.US, "%,d", count);
    }

    /**
     * Every visible string goes through AppLanguageManager so the app's chosen language is used,
     * with args filling the string's placeholders.
     */
    private String l10n(int resId, Object... args) {
        return AppLanguageManager.getString(resId, args);
    }
}
