/*
 * Shows a modal, untitled, dimmed popup with a programme's title, channel, start and end times,
 * duration, category and description. The watch button dismisses the popup before running the
 * supplied callback, and the close button only dismisses it. Nothing is shown when the activity is
 * null or finishing, or when the programme is null. A null channel shows an empty name, and a null
 * callback is skipped.
 */
package com.cybevio.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cybevio.player.R;
import com.cybevio.player.data.model.Channel;
import com.cybevio.player.data.model.EpgProgram;
import com.cybevio.player.utils.AppLanguageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Popup opened when an EPG programme is selected.
 */
public final class EpgProgramDetailsDialog {
    /**
     * The class is used only through its static show method.
     */
    private EpgProgramDetailsDialog() {
    }

    public static void show(Activity activity, Channel channel, EpgProgram program,
                            Runnable onWatchChannel) {
        if (activity == null || activity.isFinishing() || program == null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_epg_program);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show, with the
            // content behind dimmed to 0.65.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.65f;
            window.setAttributes(attrs);
        }

        TextView title = dialog.findViewById(R.id.dialog_program_title);
        TextView channelName = dialog.findViewById(R.id.dialog_channel_name);
        TextView time = dialog.findViewById(R.id.dialog_program_time);
        TextView duration = dialog.findViewById(R.id.dialog_program_duration);
        TextView category = dialog.findViewById(R.id.dialog_program_category);
        TextView description = dialog.findViewById(R.id.dialog_program_description);
        TextView watch = dialog.findViewById(R.id.btn_watch_channel);
        TextView close = dialog.findViewById(R.id.btn_close_dialog);

        // Times are formatted as HH:mm in the app locale without a date, so an overnight programme
        // reads "23:30 – 01:00".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", AppLanguageManager.getLocale(activity));
        String start = format.format(new Date(program.getStartTime()));
        String end = format.format(new Date(program.getEndTime()));
        title.setText(program.getTitle());
        channelName.setText(channel == null ? "" : channel.getName());
        time.setText(start + " – " + end);
        duration.setText(AppLanguageManager.getString(R.string.l10n_minutes_short, program.getDurationMinutes()));

        // A category that is null, empty or whitespace-only hides the category view entirely.
        if (program.getCategory() == null || program.getCategory().trim().isEmpty()) {
            category.setVisibility(View.GONE);
        } else {
            category.setVisibility(View.VISIBLE);
            category.setText(program.getCategory());
        }

        // A blank description is replaced by the localized no-description text.
        if (program.getDescription() == null || program.getDescription().trim().isEmpty()) {
            description.setText(AppLanguageManager.getString(R.string.l10n_no_program_description));
        } else {
            description.setText(program.getDescription());
        }

        close.setOnClickListener(view -> dialog.dismiss());
        watch.setOnClickListener(view -> {
            // The dialog is dismissed before the callback runs, so the callback acts with the
            // popup already closed.
            dialog.dismiss();
            if (onWatchChannel != null) {
                onWatchChannel.run();
            }
        });
        dialog.show();
        // Focus is requested in a post, so it is applied after show has attached the window rather
        // than during setup.
        watch.post(watch::requestFocus);
    }
}
