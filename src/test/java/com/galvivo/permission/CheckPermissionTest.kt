package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckPermissionTest {
    private lateinit var game: Activity
    /**
     * Collects each listener answer. Tests check that exactly one arrives.
     */
    private val results = ArrayList<ResultAPI>()

    @Before
    fun setUp() {
        // The init provider comes first, so later calls have its context.
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        HiveActivity.isActivityInitialized()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Removes the stored checked flag so each test asks anew.
        Property.INSTANCE.removeValue("checkPermission.isChecked")
        CheckPermission.setListener(object : CheckPermission.OnAuthCheckPermissionListener {
            override fun onAuthCheckPermission(resultAPI: ResultAPI) {
                results.add(resultAPI)
            }
        })
    }

    private fun startedUiActivity(): HiveUiActivity {
        // Robolectric records the started HiveUiActivity intent without running it, so the test
        // builds the activity from it.
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(HiveUiActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    private fun text(activity: Activity, name: String): String {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        return activity.findViewById<TextView>(id)!!.text.toString()
    }

    @Test
    fun popupShowsItsStringsThenAsksAndroid() {
        CheckPermission.requestPermission(game)
        val ui = startedUiActivity()

        assertTrue(text(ui, "hive_permission_string_text_view").startsWith("Phone - Reads the device state"))
        assertEquals("OK", text(ui, "hive_permission_dialog_main_button"))
        assertEquals(View.VISIBLE, ui.findViewById<View>(ui.resources.getIdentifier("hive_permission_dialog_message", "id", ui.packageName))!!.visibility)
        // Android is not asked until the user taps OK.
        assertNull(shadowOf(ui).lastRequestedPermission)

        ui.findViewById<View>(ui.resources.getIdentifier("hive_permission_dialog_main_button", "id", ui.packageName))!!.performClick()
        val request = shadowOf(ui).lastRequestedPermission
        assertEquals(CheckPermission.CHECK_PERMISSION_REQUEST_CODE, request.requestCode)
        assertTrue(Manifest.permission.READ_PHONE_STATE in request.requestedPermissions)
        // No answer before Android's result.
        assertTrue(results.isEmpty())

        // An IntArray of zeros means every permission is granted, since PERMISSION_GRANTED is 0.
        ui.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // The popup closes itself after the result.
        assertTrue(ui.isFinishing)
        assertTrue(results.single().isSuccess())
        // The answer stores the check as done.
        assertTrue(CheckPermission.isChecked())
    }

    @Test
    fun withoutDescriptionAsksAtOnceAndNothingToAskAnswersAtOnce() {
        CheckPermission.requestPermissionWithoutPermissionDescription(game)
        val ui = startedUiActivity()
        // The request goes out as soon as the activity is set up, with no button shown.
        assertNotNull(shadowOf(ui).lastRequestedPermission)
        assertFalse(ui.resources.getIdentifier("hive_permission_dialog_main_button", "id", ui.packageName).let { ui.findViewById<View>(it) != null })

        val requested = game.packageManager.getPackageInfo(game.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Grants every permission the manifest requests, so nothing is left to ask.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(*requested)
        results.clear()
        // Drops the earlier intent, so the next check sees only new starts.
        shadowOf(game).clearNextStartedActivities()
        CheckPermission.requestPermission(game)
        // With all granted, no UI starts and the listener answers success at once.
        assertNull(shadowOf(game).nextStartedActivity)
        assertTrue(results.single().isSuccess())
    }

    @Test
    fun viewDataListsThePhonePermissionWithItsTexts() {
        var data: Permission.PermissionViewData? = null
        Permission.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, viewData: Permission.PermissionViewData?) {
                data = viewData
            }
        })
        // Texts come from the app's string resources.
        assertEquals("Permissions used by this game", data!!.contents)
        val phone = data!!.permissions.single()
        assertEquals(Permission.PermissionCategory.Phone, phone.permissionCategory)
        assertEquals("Phone", phone.title)
        // Common entries are listed apart from the permissions.
        assertEquals(Permission.PermissionCategory.Common, data!!.commons.single().permissionCategory)
        assertTrue(PermissionImpl.hasCalledRequestPermissionViewData())
    }
}

