package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource

/**
 * Share dialog of an app invitation: one button per installed messenger app, plus SMS and "copy
 * link". The listener hears once: success after a share was handed on, PromotionShareFailed when
 * it could not be, CANCELED when the dialog was closed without a choice.
 */
class PromotionUAShareDialog(private val activity: Activity, private val inviteMessage: String, private val inviteLink: String,
                             private val listener: Promotion.PromotionShareListener) : Dialog(activity) {

    /**
     * Declaration order is button order. A null packageName marks an option that needs no app and
     * is always offered.
     */
    enum class SnsType(val packageName: String?) {
        KAKAO("com.kakao.talk"),
        LINE("jp.naver.line.android"),
        FACEBOOK("com.facebook.katana"),
        WHATSAPP("com.whatsapp"),
        MESSENGER("com.facebook.orca"),
        WECHAT("com.tencent.mm"),
        URL(null),
        SMS(null)
    }

    /**
     * share() sets this before dismiss(), so the dismiss listener reports the share's outcome. It
     * is still null when the dialog is closed any other way.
     */
    private var result: ResultAPI? = null

    init {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        val title = TextView(activity)
        title.text = Resource.getString("promotion_ua_share_title") ?: ""
        title.textSize = 18f
        root.addView(title)

        val buttons = LinearLayout(activity)
        // An app gets a button only if it has a launcher entry. With none of them installed, only
        // URL and SMS remain.
        for (type in SnsType.values().filter { isAvailable(it) }) {
            val button = PromotionUAShareButton(activity)
            button.setButtonSNSType(type)
            button.contentDescription = type.name
            button.setOnClickListener { share(button.getButtonSNSType()) }
            buttons.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        root.addView(buttons)
        setContentView(root)

        setOnDismissListener {
            // The listener runs on every dismiss, and a close without a choice gives CANCELED.
            listener.onPromotionShare(result ?: ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.PromotionShareFailed, "canceled"))
        }
    }

    private fun isAvailable(type: SnsType): Boolean {
        val packageName = type.packageName ?: return true
        return activity.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    private fun share(type: SnsType) {
        // trim() drops the joining space when one part is empty, e.g. message "" and link "L" give
        // "L".
        val text = "$inviteMessage $inviteLink".trim()
        result = try {
            when (type) {
                SnsType.URL -> {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies only the link, not the message.
                    clipboard.setPrimaryClip(ClipData.newPlainText("inviteLink", inviteLink))
                }
                SnsType.SMS -> {
                    // "smsto:" without a number leaves the recipient to the user.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    intent.putExtra("sms_body", text)
                    activity.startActivity(intent)
                }
                else -> {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    intent.setPackage(type.packageName)
                    activity.startActivity(intent)
                }
            }
            ResultAPI()
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[UAShare] ${type.name} : $e")
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionShareFailed, e.toString())
        }
        dismiss()
    }
}
