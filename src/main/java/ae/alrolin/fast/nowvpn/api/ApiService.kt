package ae.alrolin.fast.nowvpn.api

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.VPNObject
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * The API at HomeActivity.serverUrl: /countries gives Country rows, /vpn/{code} VPNObject rows
 * ("vpnbook": VPNBook's). HomeActivity.serverFirebase lists API URLs. Callbacks get null on failure.
 */
class ApiService {
    companion object {
        var listServer: ArrayList<String> = ArrayList()
        var listServerFirebase: ArrayList<String> = ArrayList()
        private val instance = ApiService()

        fun shared(): ApiService = instance
    }

    /** Replaces the API URLs with the list that the server list returns, then calls back. */
    fun getListServerFirebase(callback: () -> Unit) {
        get<ArrayList<String>>(HomeActivity.serverFirebase) {
            if (!it.isNullOrEmpty()) {
                listServer = it
                HomeActivity.listServer = it
                HomeActivity.serverUrl = it[0]
            }
            callback()
        }
    }

    fun loadCountries(callback: (List<Country>?) -> Unit): CancellableRequest =
            get("${HomeActivity.serverUrl}/countries", callback)

    fun loadVPNOfCountry(code: String, callback: (List<VPNObject>?) -> Unit): CancellableRequest =
            get("${HomeActivity.serverUrl}/vpn/$code", callback)

    private inline fun <reified T> get(url: String, crossinline callback: (T?) -> Unit): CancellableRequest =
            url.httpGet().responseString { _, _, result ->
                callback(try {
                    result.component1()?.let { Gson().fromJson<T>(it, object : TypeToken<T>() {}.type) }
                } catch (e: JsonParseException) {
                    null
                })
            }
}
