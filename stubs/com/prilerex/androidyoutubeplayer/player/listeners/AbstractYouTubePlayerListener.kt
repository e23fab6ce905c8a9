// Stand-in for outside code (renamed android-youtube-player): the listener shape the SDK overrides
// (nullable parameters); YouTubePlayerView hands the served player's events on to it.
package com.prilerex.androidyoutubeplayer.player.listeners

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer

abstract class AbstractYouTubePlayerListener {
    open fun onReady(youTubePlayer: YouTubePlayer) {}

    open fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {}

    open fun onError(youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?) {}
}
