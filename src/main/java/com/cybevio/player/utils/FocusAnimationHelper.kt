/*
 * Gives TV-style focus feedback: when a view gains focus it animates to a larger scale and a
 * higher Z translation, and when it loses focus it animates back. Each applyFocusAnimation
 * overload installs a focus listener, which replaces any listener the view already had.
 * applyToRecyclerView does this for each child as it attaches and snaps the child back to normal
 * size when it detaches.
 */
package com.cybevio.player.utils

import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView

object FocusAnimationHelper {

    // Animation constants
    private const val FOCUS_SCALE = 1.05f
    private const val NORMAL_SCALE = 1.0f
    private const val ANIMATION_DURATION = 200L
    /**
     * Elevations are in dp and pass through dpToPx, because translationZ takes pixels.
     */
    private const val FOCUS_ELEVATION_DP = 8f
    private const val NORMAL_ELEVATION_DP = 4f

    /**
     * Apply focus animation to a single view
     */
    fun applyFocusAnimation(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            animateView(v, hasFocus)
        }
    }

    /**
     * Apply focus animation to a view with custom scale
     */
    fun applyFocusAnimation(view: View, focusScale: Float) {
        // Chosen over the Long overload when the second argument is a Float, such as 1.1f. Only
        // the focused scale changes, while the duration and elevations keep their defaults.
        view.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) focusScale else NORMAL_SCALE
            val elevation = if (hasFocus) FOCUS_ELEVATION_DP else NORMAL_ELEVATION_DP

            v.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationZ(dpToPx(v, elevation))
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Apply focus animation with custom duration
     */
    fun applyFocusAnimation(view: View, duration: Long) {
        // Chosen when the second argument is a Long, such as 300L. The scale stays 1.05 and only
        // the duration changes.
        view.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) FOCUS_SCALE else NORMAL_SCALE
            val elevation = if (hasFocus) FOCUS_ELEVATION_DP else NORMAL_ELEVATION_DP

            v.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationZ(dpToPx(v, elevation))
                .setDuration(duration)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Apply focus animation to all items in a RecyclerView
     */
    fun applyToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Runs on every attach, so a recycled view gets a fresh listener each time it
                // returns to the screen.
                applyFocusAnimation(view)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // Reset the view when detached
                view.scaleX = NORMAL_SCALE
                view.scaleY = NORMAL_SCALE
                view.translationZ = dpToPx(view, NORMAL_ELEVATION_DP)
            }
        })
    }

    /**
     * Animate view focus state
     */
    private fun animateView(view: View, hasFocus: Boolean) {
        val scale = if (hasFocus) FOCUS_SCALE else NORMAL_SCALE
        val elevation = if (hasFocus) FOCUS_ELEVATION_DP else NORMAL_ELEVATION_DP

        // Each call starts a new animation from the view's current values, so quick focus changes
        // carry on from wherever the last animation stopped.
        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(dpToPx(view, elevation))
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Convert dp to pixels
     */
    fun dpToPx(view: View, dp: Float): Float {
        // For example, 8 dp on a screen with density 2.0 gives 16 px.
        val density = view.context.resources.displayMetrics.density
        return dp * density
    }
}
