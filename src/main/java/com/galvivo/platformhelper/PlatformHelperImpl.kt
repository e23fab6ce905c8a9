/*
 * Shares text or media through the system chooser and requests runtime permissions, reporting each
 * outcome to a listener supplied by the caller. share builds an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent from a PlatformShare and starts it from HiveActivity.recentActivity.
 * The stored listener is answered later from onActivityResult, which has to be called with that
 * activity's result. requestUserPermissions likewise stores its listener and asks the recent
 * activity for permissions, and onRequestPermissionsResult sorts the requested names into granted
 * and denied lists. Each listener lives in a single object-level slot, so a second call before the
 * result arrives replaces the first listener.
 */
package com.galvivo.platformhelper

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.permission.CheckPermission

object PlatformHelperImpl {
    /**
     * onActivityResult accepts all three codes, but share starts its chooser with
     * REQUEST_CODE_SHARE only.
     */
    private val REQUEST_CODE_SHARE_TEXT = 1623
    private val REQUEST_CODE_SHARE_MEDIA = 1624
    private val REQUEST_CODE_SHARE = 1625

    /**
     * Overwritten by every share call and never cleared, so any later share result goes to the
     * most recent caller.
     */
    private var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null


    private fun urifromString(uriString: String): Uri {
        return Uri.parse(uriString)
    }

    fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
        mPlatformHelperListener = listener

        // A null share reports failure at once, without starting any activity.
        if (platformShare == null) {
            listener.onShare(false)
            return
        }

        var intent: Intent? = null
        // shareType selects the builder: SHARE_TEXT (1) gives a single text send, and SHARE_MEDIA
        // (2) gives a multi-item stream send.
        when (platformShare.shareType) {
            PlatformShare.SHARE_TEXT -> intent = shareText(platformShare)
            PlatformShare.SHARE_MEDIA -> intent = shareMedia(platformShare)
        }

        val recentActivity = HiveActivity.recentActivity

        // With no recent activity nothing starts and the listener is not called. Otherwise the
        // result returns through onActivityResult with REQUEST_CODE_SHARE.
        recentActivity?.startActivityForResult(Intent.createChooser(intent, "Share"), REQUEST_CODE_SHARE)
    }

    private fun shareText(platformShare: PlatformShare?): Intent {
        val intent = Intent(Intent.ACTION_SEND)

        if (platformShare != null) {
            val subject = platformShare.subject
            val text = platformShare.text
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        intent.type = "text/plain"

        return intent
    }

    /**
     * Subject and text are attached as in shareText. Each media string goes through Uri.parse as
     * it stands, so a bare path such as /sdcard/a.png becomes a Uri with no scheme.
     */
    private fun shareMedia(platformShare: PlatformShare?): Intent {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        if (platformShare != null) {
            val subject = platformShare.subject
            val text = platformShare.text
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        }

        val uris = ArrayList<Uri>()
        val media = platformShare?.media
        if (media != null) {
            for (path in media) {
                var uri: Uri?
                try {
                    uri = urifromString(path)
                    if (uri != null)
                        uris.add(uri)
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

            }
        }
        LoggerImpl.d("uris to string() : $uris")

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "image/*"

        return intent
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")
        if (requestCode == REQUEST_CODE_SHARE || requestCode == REQUEST_CODE_SHARE_TEXT || requestCode == REQUEST_CODE_SHARE_MEDIA) {
            if (mPlatformHelperListener == null)
                return

            // Both OK and CANCELED report true and any other code reports false, so dismissing the
            // chooser still counts as a successful share.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                if (mPlatformHelperListener != null)
                    mPlatformHelperListener!!.onShare(true)
            } else {
                mPlatformHelperListener!!.onShare(false)
            }
        }
    }


    /**
     * Set only when a request is actually sent, and cleared once onRequestPermissionsResult
     * delivers to it.
     */
    private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null

    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(requests: List<String>, listListener: PlatformHelper.RequestUserPermissionsListener) {
        // An empty request list returns INVALID_PARAM with two empty lists and stores no listener.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PlatformHelperEmptyPermissions), ArrayList(), ArrayList())

        } else {

            // Runtime permission requests exist from API 23 (M). On older versions NOT_SUPPORTED
            // is reported immediately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestUserPermissionsListener = listListener

                // Any failure here, including a missing recent activity, is only logged as a
                // warning, and the listener is not called from this method.
                try {
                    val recentActivity = HiveActivity.recentActivity
                    recentActivity!!.requestPermissions(requests.toTypedArray(), CheckPermission.CHECK_PERMISSION_REQUEST_CODE)
                } catch (e: Exception) {
                    LoggerImpl.w(PlatformHelper.TAG, e.toString())
                }

            } else {
                listListener.onRequestUserPermissions(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.PlatformHelperOSVersionNotSupported), ArrayList(), ArrayList())
            }
        }
    }


    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")
        // Results for other request codes are ignored and leave the stored listener in place.
        if (requestCode != CheckPermission.CHECK_PERMISSION_REQUEST_CODE) return
        val permissionsTrue = HashSet<String>()
        val permissionsFalse = HashSet<String>()

        for (permission in permissions) {
            // Grant state is read back from Android rather than from grantResults. Sets drop
            // duplicate permission names.
            if (Android.isGrantedPermission(permission))
                permissionsTrue.add(permission)
            else
                permissionsFalse.add(permission)
        }

        // The listener is read and cleared before it is called, so each request is answered once
        // and a repeated callback finds null.
        val listener = requestUserPermissionsListener
        requestUserPermissionsListener = null
        if (listener != null) {
            // The result is always SUCCESS once this point is reached. The lists are built from
            // HashSets, so their order need not match the request order.
            listener.onRequestUserPermissions(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), ArrayList<String>(permissionsTrue), ArrayList<String>(permissionsFalse))
        }
    }

}
