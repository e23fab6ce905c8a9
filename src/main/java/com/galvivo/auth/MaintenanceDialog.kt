package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl

/**
 * 서버 점검 / 이용 제한 팝업 (Auth v1, AuthV4 공용).
 * Shows one notice: title, "index+1/total" when there are several, the message (the HTML one for a
 * blacklist notice), the main button, the extra buttons, the customer-center button and, when
 * remainingTime is set, a countdown. Every button reports its action through OnDismissListener
 * once; OPEN_URL opens its url first. The countdown reaching zero reports TIMEOVER.
 */
class MaintenanceDialog private constructor(
    private val activity: Activity?,
    private val index: Int,
    private val total: Int,
    private val title: String?,
    private val message: String?,
    private val htmlMessage: String?,
    private val buttons: List<ActionButton>,
    private val customerButton: String?,
    private val customerLink: String?,
    private val remainingTime: Int,
    private val listener: OnDismissListener?
) {
    interface OnDismissListener {
        fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType)
    }

    private class ActionButton(val text: String?, val action: Auth.AuthMaintenanceActionType, val url: String?)

    /**
     * AuthV4 notice; the v4 action is reported as the Auth action of the same name.
     */
    constructor(activity: Activity?, index: Int, total: Int, info: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener?) : this(
        activity, index, total, info.title, info.message,
        (info as? AuthV4Impl.AuthV4MaintenanceInfoInternal)?.htmlMessage,
        listOf(ActionButton(info.button, toAuthAction(info.action), info.url)) +
                (info.buttonList ?: arrayListOf()).map { ActionButton(it.button, toAuthAction(it.action), it.url) },
        info.customerButton, info.customerLink, info.remainingTime, listener
    )

    /**
     * Auth(v1) notice (checkMaintenance, or the blacklist answer of a login).
     */
    constructor(activity: Activity?, info: Auth.AuthMaintenanceInfo, listener: OnDismissListener?) : this(
        activity, 0, 1, info.title, info.message,
        (info as? AuthImpl.AuthMaintenanceInfoInternal)?.htmlMessage,
        listOf(ActionButton(info.button, info.action ?: Auth.AuthMaintenanceActionType.DONE, info.url)),
        info.customerButton, info.customerLink, info.remainingTime, listener
    )

    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    /**
     * Guards the single report, since a click, the countdown and a missing activity all end in
     * dismiss.
     */
    private var isDismissed = false
    /**
     * Counts down once a second from remainingTime.
     */
    private var secondsLeft = remainingTime

    fun show() {
        // Without an activity nothing can be shown: the main button's action is reported at once.
        if (activity == null || activity.isFinishing) {
            LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] no activity to show on")
            // Both constructors put the main button first, so buttons[0] always exists. With no
            // activity, an OPEN_URL action opens nothing.
            dismiss(buttons[0].action, null)
            return
        }

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 24)
        }
        if (total > 1) {
            layout.addView(TextView(activity).apply { text = "${index + 1}/$total" })
        }
        layout.addView(TextView(activity).apply {
            text = if (!htmlMessage.isNullOrBlank()) Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY) else (message ?: "")
        })
        val countdownView = TextView(activity)
        // A zero or negative remainingTime shows no countdown and never reports TIMEOVER.
        if (remainingTime > 0) {
            layout.addView(countdownView)
        }
        for (button in buttons) {
            layout.addView(Button(activity).apply {
                // An empty label falls back to the action's name, e.g. "EXIT".
                text = if (button.text.isNullOrBlank()) button.action.name else button.text
                setOnClickListener { dismiss(button.action, button.url) }
            })
        }
        // The customer-center button opens its link and keeps the notice on screen.
        if (!customerButton.isNullOrBlank() && !customerLink.isNullOrBlank()) {
            layout.addView(Button(activity).apply {
                text = customerButton
                setOnClickListener { openUrl(customerLink) }
            })
        }

        // Not cancelable, so Back cannot close the notice without a report.
        dialog = AlertDialog.Builder(activity)
            .setTitle(title ?: "")
            .setView(layout)
            .setCancelable(false)
            .create()
        dialog?.show()

        if (remainingTime > 0) {
            countdown(countdownView)
        }
    }

    private fun countdown(view: TextView) {
        // E.g. 3725 seconds shows 01:02:05. At zero, 00:00:00 is shown just before TIMEOVER.
        view.text = String.format("%02d:%02d:%02d", secondsLeft / 3600, secondsLeft % 3600 / 60, secondsLeft % 60)
        if (secondsLeft <= 0) {
            dismiss(Auth.AuthMaintenanceActionType.TIMEOVER, null)
            return
        }
        // No further tick runs once dismissed, and dismiss also clears the pending one.
        handler.postDelayed({
            if (!isDismissed) {
                secondsLeft--
                countdown(view)
            }
        }, 1000)
    }

    private fun dismiss(action: Auth.AuthMaintenanceActionType, url: String?) {
        if (isDismissed) return
        isDismissed = true
        // Stops the countdown before the listener runs.
        handler.removeCallbacksAndMessages(null)
        if (action == Auth.AuthMaintenanceActionType.OPEN_URL && !url.isNullOrBlank()) {
            openUrl(url)
        }
        // A failing dismiss is only logged; the listener is still called.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] dismiss Exception: $e")
        }
        LoggerImpl.i(Auth.TAG, "[MaintenanceDialog] onDismiss : $action")
        listener?.onDismiss(action)
    }

    private fun openUrl(url: String) {
        try {
            // With a null activity nothing opens. A failed start is only logged.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] openUrl Exception: $e")
        }
    }

    private companion object {
        /**
         * A null or unknown v4 action becomes DONE, as a null v1 action does.
         */
        fun toAuthAction(action: AuthV4.AuthV4MaintenanceActionType?): Auth.AuthMaintenanceActionType = when (action) {
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> Auth.AuthMaintenanceActionType.OPEN_URL
            AuthV4.AuthV4MaintenanceActionType.EXIT -> Auth.AuthMaintenanceActionType.EXIT
            else -> Auth.AuthMaintenanceActionType.DONE
        }
    }
}
