/*
 * Shows the localized privacy policy body with the current date, formatted in the app's locale,
 * inserted as its effective date. Tapping the back image closes the screen.
 */
package com.cybevio.player.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager
import java.text.SimpleDateFormat
import java.util.Date

class PrivacyPolicyActivity : AppCompatActivity() {
    private fun getPrivacyPolicyText(): String {
        // The date is computed each time the text is built, so it always shows the day the screen
        // was opened, not a fixed date.
        val effectiveDate = SimpleDateFormat("MMM dd, yyyy", AppLanguageManager.getLocale()).format(Date())
        return AppLanguageManager.getString(R.string.l10n_privacy_policy_body, effectiveDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val backButton = findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener {
            finish()
        }

        val privacyText = findViewById<TextView>(R.id.privacy_text)
        privacyText.text = getPrivacyPolicyText()
    }
}
