// Stand-in for outside code (renamed android-youtube-player): addString hands each IFrame player
// parameter on to the served builder's method of that name; parameters it has no method for are
// left out.
package com.prilerex.androidyoutubeplayer.player.options

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions as Core

class IFramePlayerOptions internal constructor(internal val options: Core) {
    class Builder {
        private val builder = Core.Builder()

        fun addString(key: String, value: String?): Builder {
            val number = value?.toIntOrNull()
            when {
                key == "hl" && value != null -> builder.langPref(value)
                key == "origin" && value != null -> builder.origin(value)
                key == "list" && value != null -> builder.list(value)
                key == "listType" && value != null -> builder.listType(value)
                number == null -> {}
                key == "controls" -> builder.controls(number)
                key == "autoplay" -> builder.autoplay(number)
                key == "mute" -> builder.mute(number)
                key == "rel" -> builder.rel(number)
                key == "iv_load_policy" -> builder.ivLoadPolicy(number)
                key == "cc_load_policy" -> builder.ccLoadPolicy(number)
                key == "fs" -> builder.fullscreen(number)
                key == "modestbranding" -> builder.modestBranding(number)
            }
            return this
        }

        fun build() = IFramePlayerOptions(builder.build())
    }
}
