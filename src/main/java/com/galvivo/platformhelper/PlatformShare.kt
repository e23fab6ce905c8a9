/*
 * Holds one share's subject, text and media paths in a keyed map, with shareType choosing text or
 * media. Unset getters return an empty string or empty array rather than null, so null checks on
 * them always pass.
 */
package com.galvivo.platformhelper

class PlatformShare {
    private val shareData = HashMap<String, Any>()

    var shareType: Int = 0

    var subject: String
        get() = shareData[DATA_SUBJECT] as? String ?: ""
        set(subject) {
            shareData[DATA_SUBJECT] = subject
        }

    var text: String
        get() = shareData[DATA_TEXT] as? String ?: ""
        set(text) {
            shareData[DATA_TEXT] = text
        }

    var media: Array<String>
        get() = shareData[DATA_MEDIA] as? Array<String> ?: emptyArray()
        set(media) {
            shareData[DATA_MEDIA] = media
        }

    companion object {
        val SHARE_TYPE = "shareType"
        val SHARE_TEXT = 1
        val SHARE_MEDIA = 2
        val DATA_SUBJECT = "shareSubject"
        val DATA_TEXT = "shareText"
        val DATA_MEDIA = "shareMedia"
    }
}
