/*
 * The device's part under Robolectric: launches HomeActivity as the launcher does, binds it to
 * OpenVPNService, grants the VPN permission, runs started services and idles the main looper.
 */
package stub

import ae.alrolin.fast.nowvpn.HomeActivity
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import de.blinkt.openvpn.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun useProxy(server: StubServer) {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
    }

    private var home: HomeActivity? = null

    fun launch(): ActivityController<HomeActivity> {
        val binder = Robolectric.buildService(OpenVPNService::class.java).get().onBind(Intent(OpenVPNService.START_SERVICE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), binder)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity::class.java)
        return Robolectric.buildActivity(HomeActivity::class.java, launcher).setup().also { home = it.get() }
    }

    /** Runs the main looper and the started services until the condition holds; false after the time-out. */
    fun settle(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            home?.let { shadowOf(it) }?.let { activity ->
                val request = activity.peekNextStartedActivityForResult()
                if (request?.requestCode == HomeActivity.START_VPN_PROFILE) {
                    activity.nextStartedActivityForResult
                    // Answers every START_VPN_PROFILE request with RESULT_OK at once, where on a
                    // device the started activity would decide the result.
                    activity.receiveResult(request.intent, Activity.RESULT_OK, null)
                }
            }
            if (condition()) return true
            runStartedServices()
            Thread.sleep(20)
        }
        return false
    }

    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(OpenVPNService::class.java, intent).create().get().onStartCommand(intent, 0, 1)
        }
    }
}
