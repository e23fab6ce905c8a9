// Stand-in for outside code (renamed android-youtube-player): hands on to the served player once
// it is ready; calls made before that are dropped.
package com.prilerex.androidyoutubeplayer.player

class YouTubePlayer {
    internal var player: com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer? = null

    fun loadVideo(videoId: String, startSeconds: Float) {
        player?.loadVideo(videoId, startSeconds)
    }

    fun cueVideo(videoId: String, startSeconds: Float) {
        player?.cueVideo(videoId, startSeconds)
    }
}
