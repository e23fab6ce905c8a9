package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Plays the video of a promotion's "videoplay" scheme: hands the extras (videoId, showAfter,
 * hideAfter, pid) on to PromotionWebVideoActivity, which plays it in the YouTube IFrame player,
 * and returns its result (extras "result", "errorMessage", "pid") to the caller.
 */
class PromotionVideoActivity : Activity() {

    companion object {
        val VIDEO_PLAY_FINISHED = PromotionWebVideoActivity.VIDEO_PLAY_FINISHED
        val VIDEO_PLAY_CANCELED = PromotionWebVideoActivity.VIDEO_PLAY_CANCELED
        val UNABLE_TO_PLAY = PromotionWebVideoActivity.UNABLE_TO_PLAY

        val UNDEFINED_RESULT = PromotionWebVideoActivity.UNDEFINED_RESULT

        private const val WEB_VIDEO_REQUEST = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the player activity is already running, and starting it again would play
        // the video a second time.
        if (savedInstanceState == null) {
            val webVideoIntent = Intent(this, PromotionWebVideoActivity::class.java)
            // Copies every extra of this intent, including videoId, showAfter, hideAfter and pid.
            webVideoIntent.putExtras(intent)
            // a promotion video starts at once and may not be paused or skipped before the close button
            webVideoIntent.putExtra("autoplay", "1")
            webVideoIntent.putExtra("uiFlags", window.decorView.systemUiVisibility)
            startActivityForResult(webVideoIntent, WEB_VIDEO_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WEB_VIDEO_REQUEST) {
            // When the player returns no data, a result holding only the pid is built so the
            // caller can still tell which video it was.
            setResult(resultCode, data ?: Intent().putExtra("pid", intent.getStringExtra("pid")))
            finish()
        }
    }
}
