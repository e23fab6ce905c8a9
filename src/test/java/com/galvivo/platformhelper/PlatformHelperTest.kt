package com.galvivo.platformhelper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.permission.CheckPermission
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformHelperTest {
    private lateinit var game: Activity
    private val shares = ArrayList<Boolean>()
    private val shareListener = object : PlatformHelper.PlatformHelperListener {
        override fun onShare(isSuccess: Boolean) {
            shares.add(isSuccess)
        }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        HiveActivity.isActivityInitialized()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun shareStartsTheChooser() {
        PlatformHelper.share(PlatformShare().apply {
            shareType = PlatformShare.SHARE_TEXT
            subject = "Egg"
            text = "Come and play"
        }, shareListener)

        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val send = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Egg", send.getStringExtra(Intent.EXTRA_SUBJECT))

        PlatformHelperImpl.onActivityResult(game, started.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(true), shares)
    }

    @Test
    fun mediaShareSendsTheMediaAndWorksWithout() {
        PlatformHelper.share(PlatformShare().apply {
            shareType = PlatformShare.SHARE_MEDIA
            media = arrayOf("content://pictures/1.png")
        }, shareListener)
        var send = shadowOf(game).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(Uri.parse("content://pictures/1.png")), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))

        PlatformHelper.share(PlatformShare().apply { shareType = PlatformShare.SHARE_MEDIA }, shareListener)
        send = shadowOf(game).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.isEmpty())
    }

    @Test
    fun userPermissionResultGoesOnceToTheGamesListener() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<Triple<ResultAPI, List<String>, List<String>>>()
        PlatformHelper.requestUserPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: ArrayList<String>, denied: ArrayList<String>) {
                    answers.add(Triple(result, granted, denied))
                }
            })
        val request = shadowOf(game).lastRequestedPermission
        assertEquals(CheckPermission.CHECK_PERMISSION_REQUEST_CODE, request.requestCode)

        PlatformHelperImpl.onRequestPermissionsResult(game, 1, request.requestedPermissions, IntArray(2))
        assertTrue(answers.isEmpty())
        PlatformHelperImpl.onRequestPermissionsResult(game, request.requestCode, request.requestedPermissions, IntArray(2))
        PlatformHelperImpl.onRequestPermissionsResult(game, request.requestCode, request.requestedPermissions, IntArray(2))
        assertEquals(1, answers.size)
        assertEquals(listOf(Manifest.permission.CAMERA), answers[0].second)
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), answers[0].third)

        PlatformHelper.requestUserPermissions(emptyList(), object : PlatformHelper.RequestUserPermissionsListener {
            override fun onRequestUserPermissions(result: ResultAPI, granted: ArrayList<String>, denied: ArrayList<String>) {
                answers.add(Triple(result, granted, denied))
            }
        })
        assertEquals(ResultAPI.Code.PlatformHelperEmptyPermissions, answers[1].first.code)
    }
}
