/*
 * Shows a full-screen, dimmed dialog that cannot be cancelled, asking whether to switch accounts
 * for the given provider, and reports the choice to the helper listener. The init block loads the
 * layout, strings and view ids from resources by name, and both buttons go through
 * dismiss(Boolean), which reports to the listener only once.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictDialog(activity: Activity, 
    providerType: AuthV4.ProviderType, private val listener: AuthV4.Helper.AuthV4HelperListener)
    : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {

    private var titleText: TextView? = null
    private var messageText: TextView? = null

    private var buttonYes: TextView? = null
    private var buttonNo: TextView? = null

    /**
     * Set by the first dismiss(Boolean) call, so later taps return early and the listener is not
     * called a second time.
     */
    private var isDismiss = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.attributes?.dimAmount = 0.8f
        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"))
        // The back key does not close the dialog, so the user answers by tapping a button, and
        // each button notifies the listener.
        setCancelable(false)
        titleText = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_title"))
        messageText = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_message"))
        // The sub button is the yes choice and the main button is the no choice.
        buttonYes = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button"))
        buttonNo = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_main_button"))
        var tmp_title = Resource.getString("hive_authv4helper_dialog_conflictmsg2") ?: ""
        var loginTypeStr = AuthV4Impl.providerTypeToString(activity, providerType)
        // The stored string is a format pattern, and the provider name fills its placeholder. If
        // the string is missing, the title is empty.
        tmp_title = String.format(tmp_title, loginTypeStr)
        titleText?.text = tmp_title
        messageText?.text = Resource.getString("hive_authv4helper_dialog_warningmsg")
        buttonYes?.text = Resource.getString("hive_authv4helper_dialog_yesbutton")
        buttonNo?.text = Resource.getString("hive_authv4helper_dialog_nobutton")
        buttonYes?.setTouchEffect {
            dismiss(true)
        }
        buttonNo?.setTouchEffect {
            dismiss(false)
        }
    }

    /**
     * Yes sends a PLAYER_CHANGE result with code AuthV4PlayerChange, and no sends a default
     * ResultAPI. Both calls pass null as the second argument.
     */
    fun dismiss(isChangeAccout: Boolean) {
        if (isDismiss) {
            return
        }
        dismiss()
        isDismiss = true
        if (isChangeAccout) {
            val result = ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(result, null)
        } else {
            val result = ResultAPI()
            listener.onAuthV4Helper(result, null)
        }
    }
}
