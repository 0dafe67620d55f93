/*
 * Stand-in for the OpenVPN library's disconnect screen: asks, then stops the VPN through the
 * service's binder and finishes with RESULT_OK, or with RESULT_CANCELED.
 */
package de.blinkt.openvpn.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService

class DisconnectVPN : Activity(), ServiceConnection {
    private var service: IOpenVPNServiceInternal? = null

    override fun onResume() {
        super.onResume()
        bindService(Intent(this, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE), this, Context.BIND_AUTO_CREATE)
        // Unlike the OpenVPN library's dialog, this one offers no reconnect button, only
        // Disconnect and cancel.
        AlertDialog.Builder(this)
                .setTitle("Disconnect?")
                .setMessage("Do you want to end the VPN connection?")
                .setPositiveButton("Disconnect") { _, _ ->
                    service?.stopVPN(false)
                    setResult(RESULT_OK)
                    finish()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
    }

    override fun onPause() {
        super.onPause()
        unbindService(this)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        service = IOpenVPNServiceInternal.Stub.asInterface(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}
