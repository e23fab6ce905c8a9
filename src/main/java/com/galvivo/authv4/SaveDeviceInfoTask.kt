/*
 * Persists the device snapshot held in AuthV4Verifier's fields under the DEVICECHECK keys, which
 * the next checkDeviceChanged compares against; saveDeviceInfo starts it on a new thread.
 */
package com.galvivo.authv4

import com.galvivo.base.Property

internal object SaveDeviceInfoTask: Runnable {

    override fun run() {
        // SaveDeviceInfoTask가 checkDeviceChanged() 이전에 실행될 경우 check
        if (!AuthV4Verifier.isCheckDeviceChangedExecuted) {
            // Running checkDeviceChanged first fills the fields, so the snapshot is not saved
            // before they are set; its return value is not needed here.
            AuthV4Verifier.checkDeviceChanged()
        }
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY, AuthV4Verifier.country)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, AuthV4Verifier.language)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, AuthV4Verifier.gameLanguage)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, AuthV4Verifier.deviceModel)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, AuthV4Verifier.osVersion)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, AuthV4Verifier.osApiLevel)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, AuthV4Verifier.isRooting)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, AuthV4Verifier.advertisingId)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, AuthV4Verifier.androidId)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN, AuthV4Verifier.mdn)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR, AuthV4Verifier.emulator)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID, AuthV4Verifier.did)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE, AuthV4Verifier.zone)
        Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION, AuthV4Verifier.curVersion)
        // One write after all fourteen setValue calls; its result is ignored, unlike in
        // saveCheckDownloadResult.
        Property.INSTANCE.writeProperties()
    }
}
