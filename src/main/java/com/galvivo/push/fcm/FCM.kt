/*
 * Registers this device for Firebase Cloud Messaging push and stores the resulting token.
 * initialize first runs the base setup, then asks PushNetwork for the server's sender IDs and,
 * inside that callback, merges them with any caller-supplied IDs, removes duplicates and sorts
 * them. The sorted IDs are joined by getFlatSenderIds and used on a background thread to fetch a
 * token from a named FirebaseApp instance. Only a non-blank token causes the sender IDs and token
 * to be persisted and registerToken to be called; every failure along the way is logged and stops
 * the flow.
 */
package com.galvivo.push.fcm

import android.content.Context

import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushNetwork

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.galvivo.base.Property
import com.galvivo.push.PushConfig
import com.galvivo.push.PushKeys

import java.util.Arrays
import java.util.HashSet

class FCM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {
    /**
     * Push is marked enabled as soon as the object is constructed, before initialize runs.
     */
    init {
        isEnablePush = true
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        super.initialize(userSenderIDs, cachedAccount)

        if (userSenderIDs == null || userSenderIDs.isEmpty()) {
            LoggerImpl.i(Push.TAG, "No extend senderIds. This is not error.")
        } else {
            LoggerImpl.i(Push.TAG, "userSenderIDs : ${userSenderIDs.contentToString()}")
        }

        // The lambda runs when the server replies; on failure or an empty sender list nothing is
        // merged, fetched or saved.
        PushNetwork.senderId { result, senderId ->
            if (result.response.isFailure || senderId.isEmpty()) {
                LoggerImpl.w(Push.TAG, "[FCM initialize] <PushNetwork.senderId> failed - ${result.response.reason}")
            } else {
                LoggerImpl.i(Push.TAG, "[FCM initialize] <PushNetwork.senderId> success")

                try {
                    val registrationId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    val oldSenderIDs = PushConfig.loadSenderIDs(context)

                    // Server sender IDs, appended after any caller-supplied ones
                    val newSenderIDs: Array<String>
                    if (userSenderIDs == null || userSenderIDs.isEmpty()) {
                        newSenderIDs = senderId.toTypedArray()
                    } else {
                        // copyOf pads the array with nulls that the loop then fills, e.g. user
                        // ["a","b"] and server ["c"] give ["a","b",null] and then ["a","b","c"].
                        newSenderIDs = Arrays.copyOf(userSenderIDs, userSenderIDs.size + senderId.size)
                        for (i in 0 until senderId.size) {
                            newSenderIDs[userSenderIDs.size + i] = senderId[i]
                        }
                    }
                    // The HashSet drops duplicates but loses order, so the sort below makes the
                    // result repeatable, e.g. ["b","a","b"] becomes ["a","b"].
                    val uniqueSenderIDs = try {
                        HashSet(newSenderIDs.toList()).toTypedArray()
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "Wrong SenderIDs : $e")
                        throw e
                    }
                    uniqueSenderIDs.sort()

                    LoggerImpl.i(Push.TAG, "[FCM initialize] - RegistrationId : $registrationId")
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - old senderIDs : ${oldSenderIDs.contentToString()}")
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - new senderIDs : ${uniqueSenderIDs.contentToString()}")

                    if (uniqueSenderIDs.isNotEmpty()) {
                        LoggerImpl.i(Push.TAG, "[FCM initialize] : regist")

                        val senderIdStr = getFlatSenderIds(uniqueSenderIDs)
                        // Token retrieval blocks, so it runs off the caller's thread
                        Thread(Runnable {
                            try {
                                // An already registered FirebaseApp with this name is reused,
                                // otherwise one is created under it; getToken receives the
                                // comma-joined sender IDs and the "FCM" scope.
                                val token = FirebaseInstanceId.getInstance(FirebaseApp.getApps(context).firstOrNull { it.name == "hivesdkfcm" } ?: FirebaseApp.initializeApp(context,
                                        FirebaseOptions.Builder()
                                                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                                                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                                                .setApiKey("YOUR_FIREBASE_API_KEY")
                                                .build(), "hivesdkfcm")).getToken(senderIdStr, "FCM")
                                LoggerImpl.i(Push.TAG, "[FCM initialize] - FirebaseInstanceId token : $token")

                                // A null or blank token is turned into an exception so that
                                // nothing below it is stored.
                                if (token.isNullOrBlank()) {
                                    throw Exception("FCM Token is empty.")
                                }

                                // The sender IDs and token are stored, and the properties written,
                                // before registerToken is called.
                                PushConfig.saveSenderIDs(context, uniqueSenderIDs)
                                Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
                                Property.INSTANCE.writeProperties()
                                registerToken(null, "initialize")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Failures on this thread are only logged and are not retried.
                                LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseInstanceId getToken. : $e")
                            }
                        }).start()

                    } else {
                        registerToken(null, "initialize")
                    }
                } catch (e: Exception) {
                    // This catch only sees exceptions thrown on the callback's own thread,
                    // including the one rethrown from the dedup step, not those from the token
                    // thread.
                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
                }
            }
        }
    }

    /**
     * Joins the IDs with commas in array order, e.g. ["111","222"] gives "111,222"; a null or
     * empty array throws IllegalArgumentException.
     */
    fun getFlatSenderIds(senderIds: Array<String>?): String {
        if (senderIds != null && senderIds.isNotEmpty()) {
            val builder = StringBuilder(senderIds[0])
            for (i in 1 until senderIds.size) {
                builder.append(',').append(senderIds[i])
            }
            return builder.toString()
        }
        throw IllegalArgumentException("No senderIds")
    }
}
