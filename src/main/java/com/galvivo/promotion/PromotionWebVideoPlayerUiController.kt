package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import android.view.View
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.galvivo.base.Resource

/**
 * The custom UI over the promotion video (layout promotion_video_control_dialog): a close button
 * that shows after a delay and may hide again after another, and a cover that keeps touches from
 * the player unless user interaction is enabled.
 */
class PromotionWebVideoPlayerUiController(private val contentView: View, private val youTubePlayer: YouTubePlayer,
                                          private val playerUiControllerListener: PlayerUiControllerListener) : AbstractYouTubePlayerListener() {

    interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the layout has no such view, and every use of it then does nothing.
     */
    private val closeButton: View? = contentView.findViewById(Resource.getViewId(contentView.context, "promotion_video_close_button"))
    private var delayToShowCloseButton: Long = 0
    /**
     * -1 means the button never hides again once shown.
     */
    private var delayToHideCloseButton: Long = -1
    private var timerStarted = false

    init {
        closeButton?.visibility = View.GONE
        closeButton?.setOnClickListener { playerUiControllerListener.onCloseButton() }
        // Touches are blocked from the start; only setEnableUserInteraction(true) lets them reach
        // the player.
        setEnableUserInteraction(false)
    }

    fun setDelayToShowCloseButton(delayMs: Long) {
        delayToShowCloseButton = delayMs
    }

    /** -1 keeps the button once shown. */
    fun setDelayToHideCloseButton(delayMs: Long) {
        delayToHideCloseButton = delayMs
    }

    fun setEnableUserInteraction(enable: Boolean) {
        // the cover takes every touch that does not hit the close button
        contentView.isClickable = !enable
        contentView.setOnTouchListener { _, _ -> !enable }
    }

    fun setCloseButtonShowTimer() {
        // Only the first call schedules the button. Later calls do nothing, even after a new delay
        // was set.
        if (timerStarted) return
        timerStarted = true
        // A negative delay shows the button at once.
        handler.postDelayed({ showCloseButton() }, Math.max(delayToShowCloseButton, 0))
    }

    fun showCloseButton() {
        closeButton?.visibility = View.VISIBLE
        if (delayToHideCloseButton >= 0) {
            handler.postDelayed({ closeButton?.visibility = View.GONE }, delayToHideCloseButton)
        }
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {
        if (state == PlayerConstants.PlayerState.ENDED) {
            // Clears every pending show and hide, so a close button not yet shown stays hidden.
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onError(youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?) {
        // On a playback error the button shows at once, whatever the delay, so the user can leave.
        showCloseButton()
    }
}
