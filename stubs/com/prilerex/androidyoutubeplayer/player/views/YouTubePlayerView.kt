// Stand-in for outside code (renamed android-youtube-player): a frame holding the served
// YouTubePlayerView (initialised by hand), with the members the SDK calls.
package com.prilerex.androidyoutubeplayer.player.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants as CoreConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer as CorePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener as CoreListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView as CoreView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions

class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LifecycleEventObserver {

    /** The served core library has no built-in controls, so there is no UI controller to hide. */
    interface PlayerUiController {
        fun showUi(show: Boolean)
    }

    /**
     * Always null in this stub, whereas the library's view hands out a controller for its default
     * UI.
     */
    val playerUiController: PlayerUiController? = null

    /** The same object is handed to every listener; it reaches the served player once it is ready. */
    val youTubePlayer = YouTubePlayer()

    private val view = CoreView(context).also {
        it.enableAutomaticInitialization = false
        addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun wrap(listener: AbstractYouTubePlayerListener) = object : CoreListener() {
        override fun onReady(youTubePlayer: CorePlayer) {
            this@YouTubePlayerView.youTubePlayer.player = youTubePlayer
            listener.onReady(this@YouTubePlayerView.youTubePlayer)
        }

        override fun onStateChange(youTubePlayer: CorePlayer, state: CoreConstants.PlayerState) {
            listener.onStateChange(this@YouTubePlayerView.youTubePlayer, PlayerConstants.of(state))
        }

        override fun onError(youTubePlayer: CorePlayer, error: CoreConstants.PlayerError) {
            listener.onError(this@YouTubePlayerView.youTubePlayer, PlayerConstants.of(error))
        }
    }

    fun initializePlayer(listener: AbstractYouTubePlayerListener, handleNetworkEvents: Boolean, playerOptions: IFramePlayerOptions) {
        view.initialize(wrap(listener), handleNetworkEvents, playerOptions.options)
    }

    fun inflateCustomPlayerUi(layoutId: Int): View = view.inflateCustomPlayerUi(layoutId)

    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener?): Boolean =
        listener != null && view.addYouTubePlayerListener(wrap(listener))

    fun enterFullScreen() {
        layoutParams?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams = it
        }
        view.matchParent()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        view.onStateChanged(source, event)
    }
}
