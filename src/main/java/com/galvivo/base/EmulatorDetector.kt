/*
 * Scores the running device against several known Android emulators and also builds a text dump of
 * the device. checkEmulator runs every check method. Each check builds a fresh Emulator and adds
 * one hit for each clue that matches, read from Build fields, input devices, sensors, marker files
 * or network state, and records that clue in its cause text. A score is the hit count times a
 * per-emulator weight, and sorting picks the highest scorer; the generic and network checks decide
 * the result only when every named emulator check scored zero. getDeviceListing is independent of
 * the scoring and only reads values into one string.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.view.InputDevice
import java.io.File
import java.net.NetworkInterface
import java.util.logging.Logger

/**
 * The Activity supplies the system services, permission checks, package manager and app
 * directories for both the checks and the listing, so an instance should not outlive that
 * Activity.
 */
class EmulatorDetector(private val _activity: Activity) {
    /**
     * Set once in the init block; it stays null if both logger lookups throw.
     */
    private var _logger: Logger? = null

    /**
     * Inner, so each instance holds its EmulatorDetector. The weight is fixed at construction,
     * while the hit count only grows through increaseRate.
     */
    inner class Emulator(private val iWeight: Int, name: String) : Comparable<Any> {
        private var iRate = 0
        var emulatorName = ""
        var cause = ""

        val rate: Int
            get() {
                // Score is hits times weight. For example, two Genymotion clues at weight 5 give
                // 10, and a single BlueStacks clue at weight 10 also gives 10. Zero hits always
                // give 0 whatever the weight.
                return iRate * iWeight
            }

        /**
         * Each call counts one clue and appends it on its own line, so cause reads as the emulator
         * name followed by one line per clue, in the order the checks ran.
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause += "\n$cause"
        }

        /**
         * Orders by descending score: a lower-scoring receiver compares as greater, so sort() puts
         * the highest rate at index 0. Equal rates return -1 rather than 0, and a non-Emulator
         * argument compares as 0.
         */
        override operator fun compareTo(other: Any): Int {
            var ret = 0
            if (other is Emulator) {
                ret = if (rate < other.rate) 1 else -1
            }
            return ret
        }

        /**
         * Placed after the property declarations because Kotlin runs initializers and init blocks
         * top to bottom; above them, the "" initializers would overwrite the name written here.
         */
        init {
            this.emulatorName = name
            this.cause += name
        }
    }

    /**
     * Returns the top-scoring named emulator when it has any hit, otherwise the top of the
     * suspicious tier if it scored, otherwise null. Both lists are built with fixed entries, so
     * index 0 always exists. Example: Genymotion 10, Default 5 and all others 0 return Genymotion;
     * if all seven score 0 but Unknown has 2 hits, Unknown with rate 2 is returned. Every call
     * reruns all nine checks against live system state.
     */
    fun checkEmulator() : Emulator? {
        val emulators = mutableListOf(
            checkGenymotion()
            , checkBlueStacks()
            , checkAndyEmulator()
            , checkNoxEmulator()
            , checkMemuEmulator()
            , checkKoPlayerEmulator()
            , checkDefaultAndroidEmulator()
        )
        // Sorting uses Emulator.compareTo, which puts the highest rate first.
        emulators.sort()

        // Unknown and the network check share a tier that is consulted only when none of the named
        // emulators matched anything, so their weights of 1 and 3 only rank them against each
        // other.
        val suspiciousEmulators = mutableListOf(
            checkUnknownEmulator()
            , checkIrreguarNetwork()
        )
        suspiciousEmulators.sort()

        var emulator : Emulator? = null
        // A rate of 0 means no clue matched, so a zero at index 0 means the whole tier scored
        // nothing.
        if (emulators[0].rate > 0) {
            emulator = emulators[0]
        }else if (suspiciousEmulators[0].rate > 0) {
            emulator = suspiciousEmulators[0]
        }

        return emulator
    }

    /**
     * Weight 5. It counts up to five Build matches, one hit per matching input device and per
     * matching sensor, and one per marker file, so the score grows with the number of matching
     * devices.
     */
    protected fun checkGenymotion(): Emulator {
        val emulator = Emulator(5, Genymotion)

        if (Build.PRODUCT == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }

        if (Build.MANUFACTURER.contains(Genymotion)) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }

        if (Build.DEVICE == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }

        if (Build.HARDWARE == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = ${Build.HARDWARE}")
        }

        if (Build.FINGERPRINT.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        // Devices whose lookup returns null are skipped, and name matches against the constant are
        // case sensitive.
        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            if (device.name.contains(Genymotion)) {
                emulator.increaseRate("InputDevice contain ${device.name}")
            }
        }

        // Reads sensors of every type; each sensor whose name contains the constant adds one hit.
        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (item in sensorList) {
            if (item == null) continue
            if (item.name.contains(Genymotion)) {
                emulator.increaseRate("Sensor contain ${item.name}")
            }
        }

        // FileExist reports false instead of throwing, so an unreadable path just adds no hit.
        if (FileExist("/init.vbox86.rc")) {
            emulator.increaseRate("/init.vbox86.rc is Exist")
        }

        if (FileExist("/init.vbox86p.rc")) {
            emulator.increaseRate("/init.vbox86p.rc is Exist")
        }

        return emulator
    }

    /**
     * Weight 10, twice that of the other named emulators, so one BlueStacks clue scores as much as
     * two clues for a weight-5 emulator.
     */
    protected fun checkBlueStacks(): Emulator {
        val emulator = Emulator(10, BlueStacks)

        // The renderer match is case sensitive and uses a different capitalisation from the input
        // device match below. A null string adds nothing, and any throwable is printed and
        // swallowed so the remaining checks still run.
        try {
            val gl_renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            if (gl_renderer != null && gl_renderer.contains("Bluestacks")) {
                emulator.increaseRate("GLES20.GL_RENDERER = $gl_renderer")
            }
        }catch (t : Throwable){
            t.printStackTrace()
        }

        // Builds the path from the external storage root plus windows/BstSharedFolder using the
        // platform separator; an exception is ignored and leaves the score unchanged.
        try {
            val file = File("${Environment.getExternalStorageDirectory()}${File.separatorChar}windows${File.separatorChar}BstSharedFolder")
            if (file.exists()) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        }catch (ex : Exception) { }

        // Case-sensitive match against the constant, one hit per matching device.
        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            if (device.name.contains(BlueStacks)) {
                emulator.increaseRate("InputDevice contain ${device.name}")
            }
        }

        return emulator
    }

    /**
     * Weight 5. Product, manufacturer, brand and fingerprint use substring matches, while device
     * and model must equal the constant exactly.
     */
    protected fun checkAndyEmulator(): Emulator {
        val emulator = Emulator(5, Andy)

        if (Build.PRODUCT.contains(Andy)) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }

        if (Build.MANUFACTURER.contains(Andy)) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }

        if (Build.BRAND.contains(Andy)) {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
        }

        if (Build.DEVICE == Andy) {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }

        if (Build.MODEL == Andy) {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }

        if (Build.FINGERPRINT.contains(Andy)) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        if (FileExist("/init.andy.rc")) {
            emulator.increaseRate("/init.andy.rc is Exist")
        }

        return emulator
    }

    /**
     * Input device names are uppercased before matching, so this match ignores case, unlike the
     * Genymotion and BlueStacks device checks.
     */
    protected fun checkNoxEmulator() : Emulator {
        val emulator = Emulator(5, Nox)
        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            if (device.name.toUpperCase().contains("NOX")) {
                emulator.increaseRate("InputDevice contain ${device.name}")
            }

        }

        if (FileExist("/init.nox.rc")) {
            emulator.increaseRate("/init.nox.rc is Exist")
        }

        // The Wi-Fi comparison runs only when internalGetAndroidId returns non-null,
        // ACCESS_WIFI_STATE is granted and Wi-Fi is enabled. A hit counts when the connected SSID
        // contains that value.
        val id = Android.internalGetAndroidId()
        if (id != null && _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            val manager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (manager.isWifiEnabled) {
                val info = manager.connectionInfo
                if (info.ssid.contains(id)) {
                    emulator.increaseRate("wifi SSID contain ANDROID_ID")
                }
            }
        }

        return emulator
    }

    /**
     * Weight 5 with a single kind of clue, so the score is 5 per input device whose uppercased
     * name contains MEMU.
     */
    protected fun checkMemuEmulator(): Emulator {
        val emulator = Emulator(5, MEmu)
        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            if (device.name.toUpperCase().contains("MEMU")) {
                emulator.increaseRate("InputDevice contain ${device.name}")
            }
        }
        return emulator
    }

    /**
     * Combines uppercased input device names, case-sensitive sensor names and three marker files,
     * each hit adding 5.
     */
    protected fun checkKoPlayerEmulator(): Emulator {
        val emulator = Emulator(5, KoPlayer)

        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            if (device.name.toUpperCase().contains("TTVM")) {
                emulator.increaseRate("InputDevice contain ${device.name}")
            }
        }

        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (item in sensorList) {
            if (item == null) continue
            if (item.name.contains("TiantianVM")) {
                emulator.increaseRate("Sensor contain ${item.name}")
            }
        }

        // The third entry has no leading slash, so File resolves it against the process working
        // directory rather than the filesystem root.
        val files = arrayOf("/ueventd.ttVM_x86.rc", "/init.ttVM_x86.rc", "fstab.ttVM_x86")
        for (item in files) {
            if (FileExist(item)) {
                emulator.increaseRate("$item is Exist")
            }
        }

        return emulator
    }

    /**
     * Weight 5 with at most four hits: product, the brand-and-device pair counted twice, and
     * model.
     */
    protected fun checkDefaultAndroidEmulator(): Emulator {
        val emulator = Emulator(5, Default)

        if (Build.PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }

        // Brand and device must both start with the prefix, and a match counts twice, giving a
        // rate of 10 on its own.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }

        // Matches four exact model names, plus any model containing Emulator (case sensitive); any
        // of these counts as one hit.
        if (Build.MODEL == "sdk" || Build.MODEL == "google_sdk" ||
            Build.MODEL == "Android SDK built for x86_64" || Build.MODEL == "Android SDK built for x86" || Build.MODEL.contains("Emulator")) {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }

        return emulator
    }

    /**
     * Weight 1, so its rate equals the number of matching Build fields, from 0 to 7, and it is
     * used only when every named check scored 0.
     */
    protected fun checkUnknownEmulator(): Emulator {
        val emulator = Emulator(1, Unknown)

        if (Build.PRODUCT.contains("ttVM_Hdragon") || Build.PRODUCT.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }

        if (Build.MANUFACTURER.contains("unknown") || Build.MANUFACTURER.contains("TiantianVM")) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }

        // Needs an exact brand match, unlike the Default check, which needs prefix matches on both
        // brand and device.
        if (Build.BRAND == "generic" || Build.BRAND == "generic_x86") {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
        }

        if (Build.DEVICE == "Droid4X" || Build.DEVICE == "ttVM_Hdragon") {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }

        if (Build.MODEL == "Droid4X" || Build.MODEL == "TiantianVM") {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }

        if (Build.HARDWARE == "goldfish" || Build.HARDWARE.contains("ttVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = ${Build.HARDWARE}")
        }

        // Adds one hit no matter how many of the three substrings the fingerprint contains.
        if (Build.FINGERPRINT.contains("ttVM_Hdragon") || Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("test-keys")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        try {
            val os_version = System.getProperty("os.version")

            if (os_version != null && os_version.contains("")) {

            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return emulator
    }

    /**
     * Weight 3 with one possible clue, so the rate is either 0 or 3. The clue needs both an
     * interface whose name starts with eth and a Wi-Fi network that is connected or connecting.
     */
    protected fun checkIrreguarNetwork(): Emulator {
        val emulator = Emulator(3, Network)

        //Passive Ethernet Adapter
        var isEthernetAdaptor = false
        // Any exception while enumerating is printed; a flag already set to true stays true.
        try {
            val nis = NetworkInterface.getNetworkInterfaces()
            while (nis.hasMoreElements()) {
                val ni = nis.nextElement()
                if (ni.name.startsWith("eth")) {
                    isEthernetAdaptor = true
                }
                else if(ni.name.startsWith("wlan")) {

                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        var isEnableWIFI = false
        // Without ACCESS_NETWORK_STATE the Wi-Fi flag stays false, so this check cannot score.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            val connManager = _activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connManager != null) {
                val networkInfos = connManager.allNetworkInfo
                for (networkInfo in networkInfos) {
                    when (networkInfo.type) {
                        ConnectivityManager.TYPE_MOBILE -> {
                        }
                        ConnectivityManager.TYPE_WIFI ->
                            if (networkInfo.isConnectedOrConnecting) {
                                isEnableWIFI = true
                            }
                        ConnectivityManager.TYPE_VPN ->
                            if (networkInfo.isConnectedOrConnecting) {
                            }
                    }
                }
            }
        }

        // Both conditions must hold; Ethernet alone or Wi-Fi alone adds nothing.
        if (isEthernetAdaptor && isEnableWIFI) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }

        return emulator
    }

    /**
     * Looks up the static get(String) of android.os.SystemProperties by reflection and casts its
     * result to String. The class is passed as the invoke receiver, which is ignored for a static
     * method. A missing class or method, or a failed call, propagates to the caller as declared.
     */
    @Throws(Exception::class)
    private fun getSystemProperty(propName: String): String {
        val systemPropertyClazz = Class.forName("android.os.SystemProperties")
        val getMethod = systemPropertyClazz.getMethod("get", *arrayOf<Class<*>>(String::class.java))
        return getMethod.invoke(systemPropertyClazz, propName) as String
    }

    /**
     * Wraps File.exists so that any throwable, such as a security exception, yields false.
     */
    private fun FileExist(filepath: String): Boolean {
        try {
            val file = File(filepath)
            return file.exists()
        } catch (t: Throwable) {
        }
        return false
    }

    /**
     * Appends report sections in a fixed order, each under its own header line. A header is
     * written even when its contents are skipped because a permission is missing or an exception
     * was caught.
     */
    fun getDeviceListing() : String {
        var listing = ""

        //Build value
        listing += "\n BuildInfo\n"
        listing += "\n  Build.PRODUCT: ${Build.PRODUCT}"
        listing += "\n  Build.MANUFACTURER: ${Build.MANUFACTURER}"
        listing += "\n  Build.BRAND: ${Build.BRAND}"
        listing += "\n  Build.DEVICE: ${Build.DEVICE}"
        listing += "\n  Build.MODEL: ${Build.MODEL}"
        listing += "\n  Build.HARDWARE: ${Build.HARDWARE}"
        listing += "\n  Build.FINGERPRINT: ${Build.FINGERPRINT}"

        listing += "\n InputDevice Lists\n"
        var devices = InputDevice.getDeviceIds()
        for (i in devices) {
            val device = InputDevice.getDevice(i)
            if (device == null) continue
            listing += "\n  InputDevice name [${device.name}]\n"
        }

        //Sensor List
        listing += "\n SensorDevice Lists\n"
        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (i in sensorList) {
            listing += "\n  SensorDevice name [${i.name}]"
        }


        //WIFI Info
        listing += "\n Network WIFI Info\n"
        // SSID and BSSID are added only when ACCESS_WIFI_STATE is granted and Wi-Fi is enabled;
        // when the permission is denied, a marker line is written instead.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            listing += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val wifiManager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                val wifiInfo = wifiManager.connectionInfo
                listing += "\n  SSID : ${wifiInfo.ssid}"
                listing += "\n  BSSID : ${wifiInfo.bssid}"
            }
        }
        else {
            listing += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }

        //RootDirectory Listings
        listing += "\n RootFile Lists\n"
        try {
            val rootDirectory = Environment.getRootDirectory()
            // getRootDirectory returns the system partition directory. If list() yields null, the
            // resulting exception is caught below and the rest of the root section is skipped.
            rootDirectory.list().forEach {
                listing += "  ${rootDirectory.path}/$it\n"
            }
            // The real filesystem root is listed as well when it differs. Its path already ends in
            // a slash, so names are appended directly.
            if (rootDirectory.path != "/") {
                val rootDirectory = File("/")
                rootDirectory.list().forEach {
                    listing += "  ${rootDirectory.path}$it\n"
                }
            }
        }catch (t : Throwable) {}


        //Context Path
        listing += "\n Context Path Lists\n"
        listing += "\n  Context.getFilesDir() : ${_activity.filesDir}"
        // getDataDir is written only when the SDK level is above N. The other context paths are
        // printed as-is, including null for an unavailable external directory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            listing += "\n  Context.getDataDir() : ${_activity.dataDir}"
        }
        listing += "\n  Context.getCacheDir() : ${_activity.cacheDir}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _activity.externalMediaDirs.forEach {
               listing += "\n  Context.getExternalMediaDirs() : $it"
            }
        }
        listing += "\n  Context.getExternalCacheDir()  : ${_activity.externalCacheDir}"
        listing += "\n  Context.getExternalFilesDir(null) : ${_activity.getExternalFilesDir(null)}"
        listing += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : ${_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
        listing += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : ${_activity.getExternalFilesDir(Environment.DIRECTORY_DCIM)}"

        //Environment Path Lists
        listing += "\n Environment Path Lists\n"
        // The permission is checked once, and the result gates the whole external storage block
        // below.
        val isPermissionYetRead = _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (isPermissionYetRead) {
            listing += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        }
        else {
            listing += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }

        if (isPermissionYetRead) {
            listing += "\n Environment.getDownloadCacheDirectory() : ${Environment.getDownloadCacheDirectory()}"
            listing += "\n Environment.getExternalStorageState() : ${Environment.getExternalStorageState()}"

            val picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            listing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : $picturesFolder"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listing += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : ${Environment.getExternalStorageState(picturesFolder)}"
            }
            if (picturesFolder.exists()) {
                picturesFolder.listFiles()?.forEach {
                    listing += "\n  ${it.name}"
                }
            }

            val dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            listing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : $dcimDirectory"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listing += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : ${Environment.getExternalStorageState(dcimDirectory)}"
            }
            if (dcimDirectory.exists()) {
                // Walks DCIM two levels deep: each entry, and the children of each subdirectory,
                // are printed with the same indent. A null from listFiles is skipped by the safe
                // call.
                dcimDirectory.listFiles()?.forEach {
                    listing += "\n  ${it.name}"
                    if (it.isDirectory) {
                        it.listFiles()?.forEach {
                            listing += "\n  ${it.name}"
                        }
                    }
                }
            }
        }

        //Android Feature Lists
        listing += "\n PackageManager.getSystemAvailableFeatures()"
        val packageManager = _activity.packageManager
        val systemFeatures = packageManager.systemAvailableFeatures
        for (systemFeature in systemFeatures) {
            // A named feature that hasSystemFeature confirms is labelled by whether its flags
            // exceed 1. Any other entry, including the unnamed one that carries the OpenGL ES
            // requirement, is printed as its raw and formatted GL ES version.
            if (systemFeature.name != null && packageManager.hasSystemFeature(systemFeature.name)) {
                if (systemFeature.flags > 1) {
                    listing += "\n  Requested ${systemFeature.name}"
                } else {
                    listing += "\n  Not Requested ${systemFeature.name}"
                }
            }else {
                val glEsVersion = systemFeature.reqGlEsVersion
                listing += "\n  OpenGL ES : $glEsVersion/${systemFeature.glEsVersion}"
            }
        }

        val activityManager = _activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val configurationInfo = activityManager.deviceConfigurationInfo
        // The major version is in the upper 16 bits and the minor in the lower 16. Infix functions
        // share one precedence and group left to right, so this evaluates as (mask and value) shr
        // 16; for example, 0x00030002 gives "3.2".
        val driverVersion = "${0xffff0000.toInt() and configurationInfo.reqGlEsVersion shr 16}.${0x0000ffff and configurationInfo.reqGlEsVersion}"
        listing += "\n  OpenGL ES Version: $driverVersion"

        listing += "\n System.getenv()"
        // Every environment variable and then every string system property is appended, one per
        // line, as key = value.
        val envmap = System.getenv()
        for (envKey in envmap) {
            listing += "\n  ${envKey.key} = ${envKey.value}"
        }

        listing += "\n System.getProperties()"
        val props = System.getProperties()
        val names = props.stringPropertyNames()
        for (propertyKey in names) {
            listing += "\n  $propertyKey = ${props.getProperty(propertyKey)}"
        }

        return listing
    }

    /**
     * These strings are both the Emulator names and, for Genymotion, BlueStacks and Andy, the
     * substrings searched in device data, so changing one changes detection as well as the label.
     */
    companion object {
        private val TAG = EmulatorDetector::class.java.simpleName

        val Genymotion = "Genymotion"
        val BlueStacks = "BlueStacks"
        val Andy = "Andy"
        val Nox = "Nox"
        val MEmu = "MEmu"
        val KoPlayer = "KoPlayer"
        val Default = "DefaultAndroid"
        val Unknown = "Unknown"
        val Network = "IrregularNetwork"
    }

    /**
     * Runs after the constructor property is set, and TAG comes from the companion, which is
     * initialised before any instance. If getLogger throws, an anonymous logger is tried; if that
     * also throws, _logger stays null.
     */
    init {
        try {
            _logger = Logger.getLogger(TAG, null)
        } catch (ex: java.lang.Exception) {
            try {
                _logger = Logger.getAnonymousLogger()
            }catch (ex_ : java.lang.Exception) {

            }
        }
    }
}
