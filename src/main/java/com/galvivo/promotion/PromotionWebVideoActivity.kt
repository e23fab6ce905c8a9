/*
 * Plays one YouTube video full screen as a promotion, set up entirely from string extras in the
 * launching intent, and reports an outcome code back to the caller. onCreate reads the extras into
 * fields, then either builds the player or finishes at once with UNABLE_TO_PLAY when no video id
 * is given. initYouTubePlayerView attaches a listener whose onReady calls play, plus a custom UI
 * controller that gets the close-button delays and the close callback. Each setResult call copies
 * the launching intent, adds a "result" extra and passes RESULT_OK, so callers must read the extra
 * rather than the result code.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource

class PromotionWebVideoActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PromotionWebVideoActivity"

        /**
         * Values for the "result" extra of the returned intent; UNDEFINED_RESULT also marks that
         * no outcome has been recorded yet.
         */
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2

        val UNDEFINED_RESULT = -1
    }

    private val mActivity = this@PromotionWebVideoActivity

    private var mYTPlayerView: YouTubePlayerView? = null
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null
    private lateinit var mIntent: Intent

    private var mYTVideoId: String? = null
    private var mQueryParameter: String? = null
    private var mAutoPlay: Boolean = false
    private var mEnableUserInteraction: Boolean = false
    /**
     * Close-button delays in milliseconds; the hide delay stays -1 when hideAfter is absent or
     * empty and is passed to the controller unchanged.
     */
    private var mDelayToShowCloseButton: Long = -1
    private var mDelayToHideCloseButton: Long = -1
    private var mLoop: Boolean = false


    /**
     * Set by each path that calls setResult, so onDestroy adds its fallback result only when none
     * of them ran.
     */
    private var mResult = UNDEFINED_RESULT

    /**
     * super is called only for a non-null base, which is first wrapped by
     * HiveActivity.attachBaseContext.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))

        mIntent = intent

        val view = window.decorView
        // The uiFlags extra is only logged here and is not applied to the window.
        val fromSystemUiVisibility = mIntent.getIntExtra("uiFlags", 0)
        LoggerImpl.i(TAG, "Ya uiFlags of this : ${view.systemUiVisibility}")
        LoggerImpl.i(TAG, "Ya uiFlags from intent : $fromSystemUiVisibility")

        LoggerImpl.i("TAG", "call setSystemUiVisibility")
        Android.setOnSystemUiVisibilityChangeListener(view)

        mYTVideoId = mIntent.getStringExtra("videoId")

        // showAfter is given in seconds, so "5" becomes 5000 ms; if it is absent or empty, the
        // default is 3000 ms.
        val showAfter = mIntent.getStringExtra("showAfter")
        if (!TextUtils.isEmpty(showAfter)) {
            mDelayToShowCloseButton = showAfter!!.toLong() * 1000
        } else {
            mDelayToShowCloseButton = 3000
        }

        // Same seconds-to-milliseconds conversion as showAfter, so "10" becomes 10000 ms; if it is
        // absent or empty, the value is -1.
        val hideAfter = mIntent.getStringExtra("hideAfter")
        if (!TextUtils.isEmpty(hideAfter)) {
            mDelayToHideCloseButton = hideAfter!!.toLong() * 1000
        } else {
            mDelayToHideCloseButton = -1
        }

        val queryParameter = mIntent.getStringExtra("queryParameter")
        mQueryParameter = if (!TextUtils.isEmpty(queryParameter)) {
            queryParameter
        } else {
            null
        }

        // Each flag is true only for the exact string "1"; values such as "true" or "yes" give
        // false.
        val autoplay = mIntent.getStringExtra("autoplay")
        mAutoPlay = if (!TextUtils.isEmpty(autoplay)) {
            "1" == autoplay
        } else {
            false
        }

        val enableUserInteraction = mIntent.getStringExtra("enableUserInteraction")
        mEnableUserInteraction = if (!TextUtils.isEmpty(enableUserInteraction)) {
            "1" == enableUserInteraction
        } else {
            false
        }

        val loop = mIntent.getStringExtra("loop")
        mLoop = if (!TextUtils.isEmpty(loop)) {
            "1" == loop
        } else {
            false
        }

        // Without a video id no player is built; the caller gets a copy of its intent with result
        // UNABLE_TO_PLAY and errorMessage "invalid_parameter".
        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView = findViewById(Resource.getViewId(this, "youtube_player_view"))
            initYouTubePlayerView()
        } else {
            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(RESULT_OK, data)
            mResult = UNABLE_TO_PLAY

            finish()
        }
    }

    private fun initYouTubePlayerView() {
        // Registers the view as an observer so it follows this activity's lifecycle.
        mYTPlayerView?.apply {
            lifecycle.addObserver(this)
        }
        val builder = IFramePlayerOptions.Builder()
        if (!TextUtils.isEmpty(mQueryParameter)) {
            // encodedQuery keeps the raw string as given, and getQueryParameter decodes each
            // value; for example, "controls=0&rel=0" adds controls "0" and rel "0".
            val parsed = Uri.Builder()
                .encodedQuery(mQueryParameter)
                .build()
            // every query parameter except "playlist" is passed on to the player
            for (key in parsed.queryParameterNames) {
                // "playlist" is matched explicitly only so that it is dropped.
                when (key) {
                    "playlist" -> {
                    }
                    else -> builder.addString(key, parsed.getQueryParameter(key))
                }
            }
        }
        val youTubePlayerListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                play(youTubePlayer)
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState?
            ) {
                super.onStateChange(youTubePlayer, state)
                LoggerImpl.i(TAG, "PlayerState : $state")
                when (state) {
                    // On ENDED without loop the activity finishes with VIDEO_PLAY_FINISHED; with
                    // loop, play restarts the video from 0 and re-arms the close button.
                    PlayerConstants.PlayerState.ENDED -> if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                    else -> {
                    }
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?) {
                super.onError(youTubePlayer, error)
            }
        }
        mYTPlayerView?.apply {
            initializePlayer(youTubePlayerListener, true, builder.build())
            // Hides the library's default controls so that only the custom layout inflated below
            // is visible.
            playerUiController?.showUi(false)
        }
        val contentView = mYTPlayerView?.inflateCustomPlayerUi(
            Resource.getLayoutId(
                Configuration.getContext(),
                "promotion_video_control_dialog"
            )
        )
        val youTubePlayer = mYTPlayerView?.youTubePlayer
        val playerUiControllerListener = object :
            PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                onCancelVideo()
            }
        }
        // The controller is created only when both exist; otherwise it stays null, and every ?.
        // call on it becomes a no-op.
        if (contentView != null && youTubePlayer != null) {
            promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(
                contentView = contentView,
                youTubePlayer = youTubePlayer,
                playerUiControllerListener = playerUiControllerListener
            ).apply {
                setDelayToHideCloseButton(mDelayToHideCloseButton)
                setDelayToShowCloseButton(mDelayToShowCloseButton)
                setEnableUserInteraction(mEnableUserInteraction)
            }
        }

        // Adds the controller as a player listener so it receives player events; it may be null
        // here.
        mYTPlayerView?.addYouTubePlayerListener(promotionWebVideoPlayerUiController)

        mYTPlayerView?.enterFullScreen()
    }

    /**
     * With autoplay, loadVideo starts playback at 0 seconds and the close button appears after its
     * timer; otherwise cueVideo only prepares the video and the close button is shown at once. The
     * !! relies on onCreate building the player only for a non-empty id.
     */
    private fun play(youTubePlayer: YouTubePlayer) {
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId!!, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer();
        } else {
            youTubePlayer.cueVideo(mYTVideoId!!, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton();
        }
    }

    fun onCancelVideo() {
        // Posted to the main looper so that setting the result and calling finish run on the main
        // thread, whichever thread the close callback comes from.
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                val data = Intent(mIntent)
                data.putExtra("result", VIDEO_PLAY_CANCELED)
                mActivity.setResult(RESULT_OK, data)
                mResult = VIDEO_PLAY_CANCELED
                finish()
            }
        })
    }

    fun onFinishVideo() {
        // Same main-thread posting as onCancelVideo, but records VIDEO_PLAY_FINISHED.
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                val data = Intent(mIntent)
                data.putExtra("result", VIDEO_PLAY_FINISHED)
                mActivity.setResult(RESULT_OK, data)
                mResult = VIDEO_PLAY_FINISHED
                finish()
            }
        })
    }

    override fun onDestroy() {
        LoggerImpl.i(TAG, "onDestroy()")
        // Fallback for an exit that took none of the paths above, such as the system destroying
        // the activity.
        if(mResult == UNDEFINED_RESULT){
            val data = Intent(mIntent)
            data.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(RESULT_OK, data)
        }
        super.onDestroy()
    }

    /**
     * Left empty, so Back does nothing; the screen closes only through the close button, the end
     * of the video or an invalid id.
     */
    override fun onBackPressed() {
    }
}
