package example

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.facebook.FacebookSdk
import com.galvivo.base.HiveInitProvider
import com.galvivo.plugin.HivePlugin
import com.prilerex.hivecore.Configuration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File
import java.time.Duration

/**
 * The example host (README): Robolectric plays Android, a plain activity plays the game, and an
 * engine subclass of HivePlugin prints each callback. Each line of the message file (the system
 * property example.messages) goes through executeNative, and its reply is printed.
 * Not part of the test run: `mvn -B test -Dtest=Example -Dexample.messages=example/guest.jsonl`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private var callbacks = 0

    @Test
    fun run() {
        // Android's part: the app starts from its manifest, the user has granted the app's
        // permissions, and the game's activity runs.
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        FacebookSdk.setApplicationId("1000000000001") // the game's Facebook app, as the game sets it
        val app = RuntimeEnvironment.getApplication()
        // requestedPermissions is null when the manifest declares none.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let {
            shadowOf(app).grantPermissions(*it)
        }
        Robolectric.buildActivity(Activity::class.java).setup()
        val server = StandInServer.start()
        // The game's Google Play products, one consumable and one subscription, as the game's server
        // lists them and as Google Play's catalog holds them; the billing stand-in answers unpaid.
        server.iapV4.addProduct(2, "consumable", "gem_pouch", "USD", 0.99, "10 gems", "a pouch of gems")
        server.iapV4.addProduct(2, "subscription", "vip_month", "USD", 4.99, "VIP month", "a month of VIP")
        // price_amount_micros is the price times 1,000,000: $0.99 gives 990000.
        BillingClient.addSkuDetails("""{"productId":"gem_pouch","type":"inapp","price":"$0.99","price_amount_micros":990000,"price_currency_code":"USD","title":"10 gems","description":"a pouch of gems"}""")
        BillingClient.addSkuDetails("""{"productId":"vip_month","type":"subs","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD","title":"VIP month","description":"a month of VIP"}""")
        Configuration.serverUrl = server.baseUrl()

        val engine = object : HivePlugin() {
            override fun callEngine(targetObject: String, message: String) {
                println("callback to $targetObject: $message")
                callbacks++
            }
        }
        // Blank lines are skipped. The default path is relative to the working directory.
        File(System.getProperty("example.messages") ?: "example/guest.jsonl").readLines().filter { it.isNotBlank() }.forEach { line ->
            println("send: $line")
            // The callback count before the call shows whether this line got a callback.
            val before = callbacks
            val reply = engine.executeNative(line)
            println("reply: $reply")
            // An asynchronous call answers "" at once and later through callEngine.
            for (i in 0 until 200) {
                // idleFor moves the looper clock, so delayed main-thread tasks also run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // the clock moves as the host waits
                if (reply.isNotEmpty() || callbacks > before) break
                Thread.sleep(50)
            }
        }
        server.stop()
    }
}
