/*
 * An image button that stands for one sharing channel and shows that channel's icon.
 * setButtonSNSType stores the channel, resolves a drawable by name through Resource.getDrawableId
 * with the stored context, and shows it. The getter returns the stored channel. The channel starts
 * as URL, but no icon is shown until the setter runs.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import com.galvivo.base.Resource

class PromotionUAShareButton: AppCompatImageButton {

    internal var type = PromotionUAShareDialog.SnsType.URL
    /**
     * Every constructor assigns this, so it is set before getSNSDrawable can use it.
     */
    internal var context : Context

    /**
     * These three constructors match the standard View constructors for code and XML inflation,
     * and each only stores the context.
     */
    constructor(context: Context): super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        this.context = context
    }

    /**
     * The channel is stored first, then the icon is looked up again, even when the channel has not
     * changed.
     */
    fun setButtonSNSType(type: PromotionUAShareDialog.SnsType) {
        this.type = type
        this.setImageDrawable(getSNSDrawable(type))
    }

    fun getButtonSNSType(): PromotionUAShareDialog.SnsType {
        return type
    }

    private fun getSNSDrawable(type: PromotionUAShareDialog.SnsType): Drawable? {

        var drawableId = -1
        when (type) {
            PromotionUAShareDialog.SnsType.KAKAO -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_kakao")
            PromotionUAShareDialog.SnsType.LINE -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_line")
            PromotionUAShareDialog.SnsType.FACEBOOK -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_facebook")
            PromotionUAShareDialog.SnsType.WHATSAPP -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_whatsapp")
            PromotionUAShareDialog.SnsType.MESSENGER -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_messenger")
            PromotionUAShareDialog.SnsType.WECHAT -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_wechat")
            PromotionUAShareDialog.SnsType.URL -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_url")
            PromotionUAShareDialog.SnsType.SMS -> drawableId = Resource.getDrawableId(context, "promotion_ua_share_btn_sms")
        }

        var d: Drawable? = null
        // Only an id above zero is loaded, so any other lookup result returns null, and
        // setImageDrawable then clears the icon.
        if (drawableId > 0) {
            d = AppCompatResources.getDrawable(context, drawableId)
        }

        return d
    }
}
