/*
 * Builds the settings screen's dialogs for about, language, buffer size, parental PIN and sleep
 * timer. Most methods read the current value from the activity's prefsManager, show an AlertDialog
 * and, on a choice, save the new value and call refreshSettingValues so the screen shows it, often
 * followed by a short toast. The list dialogs share one single-choice helper that returns only the
 * tapped position, which each caller maps back through a parallel list of stored keys or values.
 * The PIN flow checks for a stored PIN first and sends the user to the set-PIN dialog when there
 * is none.
 */
package com.cybevio.player.ui

import android.content.DialogInterface
import android.graphics.Color
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager

/**
 * All `AlertDialog`-based helpers used by [SettingsActivity].
 */
internal class SettingsDialogs(private val activity: SettingsActivity) {

    fun showAboutDialog() {
        AlertDialog.Builder(activity)
            .setTitle(activity.l10n(R.string.l10n_about_title))
            .setMessage(activity.l10n(R.string.l10n_about_message, activity.getAppVersion()))
            .setPositiveButton(activity.l10n(R.string.l10n_ok), null)
            .show()
    }

    fun showLanguageDialog() {
        // Each language is listed by its own name (endonym).
        val languages = AppLanguageManager.NATIVE_NAMES.toList()
        // The tapped position indexes SUPPORTED_TAGS, so it must list languages in the same order
        // and count as NATIVE_NAMES. The dialog is dismissed before the language is applied.
        showSingleChoiceDialog(
            activity.l10n(R.string.l10n_language),
            languages,
            AppLanguageManager.getCheckedIndex(activity)
        ) { dialog, which ->
            dialog.dismiss()
            AppLanguageManager.setLanguage(AppLanguageManager.SUPPORTED_TAGS[which])
        }
    }

    fun showBufferSizeDialog() {
        val sizes = listOf(
            activity.l10n(R.string.l10n_buffer_small),
            activity.l10n(R.string.l10n_buffer_default),
            activity.l10n(R.string.l10n_buffer_large),
            activity.l10n(R.string.l10n_buffer_very_large)
        )
        // Stored keys in the same order as the labels above, so label i is saved as sizeKeys[i].
        val sizeKeys = listOf("small", "default", "large", "very_large")
        val current = activity.prefsManager.getBufferSize()
        // An unknown stored value gives indexOf -1, which falls back to index 1, "default".
        val checked = sizeKeys.indexOf(current).takeIf { it >= 0 } ?: 1

        // This handler does not dismiss, so the dialog stays open after a pick until Cancel is
        // pressed.
        showSingleChoiceDialog(activity.l10n(R.string.l10n_buffer_size), sizes, checked) { _, which ->
            activity.prefsManager.saveBufferSize(sizeKeys[which])
            activity.refreshSettingValues()
        }
    }

    fun showParentalPinDialog() {
        val isPinSet = activity.prefsManager.isParentalPinSet()
        // With no PIN stored, the status menu is skipped and the user goes straight to creating
        // one.
        if (!isPinSet) {
            showSetPinDialog()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.l10n(R.string.l10n_parental_pin))
            .setMessage(activity.l10n(R.string.l10n_pin_status,
                activity.l10n(if (activity.prefsManager.isParentalEnabled()) R.string.l10n_enabled else R.string.l10n_disabled)))
            .setPositiveButton(activity.l10n(R.string.l10n_change_pin)) { _, _ -> showSetPinDialog() }
            .setNeutralButton(activity.l10n(if (activity.prefsManager.isParentalEnabled()) R.string.l10n_disable else R.string.l10n_enable)) { _, _ ->
                val newState = !activity.prefsManager.isParentalEnabled()
                // The toast below reads the preference again after this save, so it reports the
                // state that was just stored.
                activity.prefsManager.saveParentalEnabled(newState)
                activity.refreshSettingValues()
                showToast(
                    activity.l10n(
                        if (activity.prefsManager.isParentalEnabled()) R.string.l10n_parental_enabled_toast
                        else R.string.l10n_parental_disabled_toast
                    )
                )
            }
            .setNegativeButton(activity.l10n(R.string.l10n_remove_pin)) { _, _ ->
                activity.prefsManager.saveParentalPin("")
                // Removing the PIN also turns protection off.
                activity.prefsManager.saveParentalEnabled(false)
                activity.refreshSettingValues()
                showToast(activity.l10n(R.string.l10n_parental_pin_removed))
            }
            .show()
    }

    private fun showSetPinDialog() {
        val input = EditText(activity).apply {
            // The numeric password type masks the digits but does not limit their length, so the
            // length is checked on save.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = activity.l10n(R.string.l10n_enter_4_digit_pin)
            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.l10n(R.string.l10n_set_parental_pin))
            .setView(input, 40, 16, 40, 16)
            .setPositiveButton(activity.l10n(R.string.l10n_save)) { _, _ ->
                val pin = input.text.toString()
                // Only exactly four digit characters are accepted. For example, "123" or "12a4"
                // shows the error toast and saves nothing.
                if (pin.length == 4 && pin.all { c -> c.isDigit() }) {
                    activity.prefsManager.saveParentalPin(pin)
                    // Saving a PIN always turns protection on, even when it was off before the PIN
                    // was changed.
                    activity.prefsManager.saveParentalEnabled(true)
                    activity.refreshSettingValues()
                    showToast(activity.l10n(R.string.l10n_pin_set_toast))
                } else {
                    showToast(activity.l10n(R.string.l10n_pin_must_be_4_digits))
                }
            }
            .setNegativeButton(activity.l10n(R.string.l10n_cancel), null)
            .show()
    }

    private fun showSingleChoiceDialog(
        title: String,
        items: List<String>,
        checkedItem: Int,
        onItemSelected: (dialog: DialogInterface, which: Int) -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), if (checkedItem >= 0) checkedItem else 0) { dialog, which ->
                onItemSelected(dialog, which)
            }
            .setNegativeButton(activity.l10n(R.string.l10n_cancel), null)
            .show()
    }

    fun showSleepTimerDialog() {
        val timers = listOf(
            activity.l10n(R.string.l10n_off),
            activity.l10n(R.string.l10n_minutes_short, 15),
            activity.l10n(R.string.l10n_minutes_short, 30),
            activity.l10n(R.string.l10n_minutes_short, 45),
            activity.l10n(R.string.l10n_minutes_short, 60),
            activity.l10n(R.string.l10n_minutes_short, 90),
            activity.l10n(R.string.l10n_minutes_short, 120)
        )
        val timerValues = listOf(0, 15, 30, 45, 60, 90, 120)
        val current = activity.prefsManager.getSleepTimer()
        // Stored minutes not in the list fall back to index 0, "Off". For example, 20 gives -1,
        // which becomes 0.
        val checked = timerValues.indexOf(current).takeIf { it >= 0 } ?: 0

        showSingleChoiceDialog(activity.l10n(R.string.l10n_sleep_timer), timers, checked) { _, which ->
            activity.prefsManager.saveSleepTimer(timerValues[which])
            activity.refreshSettingValues()
            // A value of 0 means the timer is off and gets its own message. Any other value is
            // passed into the formatted string.
            val message = if (timerValues[which] == 0) {
                activity.l10n(R.string.l10n_sleep_timer_off)
            } else {
                activity.l10n(R.string.l10n_sleep_timer_set, timerValues[which])
            }
            showToast(message)
        }
    }

    fun showToast(message: String) {
        // A short toast shown through the activity's context.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
