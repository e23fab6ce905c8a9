// Stand-in for outside code: the package-renamed copy of android-youtube-player that the SDK was
// built with. A thin adapter over the served com.pierfrancescosoffritti.androidyoutubeplayer:core.
package com.prilerex.androidyoutubeplayer.player

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants as Core

object PlayerConstants {
    enum class PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    enum class PlayerError { UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER }

    internal fun of(state: Core.PlayerState) = PlayerState.valueOf(state.name)

    internal fun of(error: Core.PlayerError) = PlayerError.valueOf(error.name)
}
