/*
 * Checks whether the store lists a newer version. It fetches a plain-text version from the
 * store_url format filled with the package name, compares it part by part with the installed
 * versionName, and offers a dialog that opens the store page.
 */
package ae.alrolin.fast.nowvpn.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.github.kittinunf.fuel.httpGet
import de.blinkt.openvpn.R

class VersionManager {
    companion object {
        val shared = VersionManager()
    }

    /** Asks the store which version it lists for this app and offers the update when that one is newer. */
    fun fetchStoreVersion(activity: Activity) {
        String.format(activity.getString(R.string.store_url), activity.packageName).httpGet().responseString { _, _, result ->
            val storeVersion = result.component1()?.trim() ?: return@responseString
            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            if (isNewer(storeVersion, installed)) {
                activity.showConfirm("Version $storeVersion is available. Update now?", "New version", "Update", {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                    }
                    it.dismiss()
                }, "Later", { it.dismiss() })
            }
        }
    }

    private fun isNewer(store: String, installed: String?): Boolean {
        // Any non-numeric store part, such as "1.2b", makes the answer false, while non-numeric
        // installed parts count as 0. A null installed version also gives false.
        val a = store.split(".").map { it.toIntOrNull() ?: return false }
        val b = installed?.split(".")?.map { it.toIntOrNull() ?: 0 } ?: return false
        // Missing parts count as 0. So "1.1" against "1.1.0" has no differing index and gives
        // false, while "1.10" against "1.9" first differs at index 1, where 10 > 9 gives true.
        val i = (0 until maxOf(a.size, b.size)).firstOrNull { a.getOrElse(it) { 0 } != b.getOrElse(it) { 0 } } ?: return false
        return a.getOrElse(i) { 0 } > b.getOrElse(i) { 0 }
    }
}
