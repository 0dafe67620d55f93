/*
 * Stores boolean flags in the private "app" preferences through the instance App assigns to
 * shared. Writes use apply, and unset keys read as false.
 */
package vn.vietsens.elife.erpstore.manager.local

import android.content.Context

class PreferencesHelper(context: Context) {
    companion object {
        lateinit var shared: PreferencesHelper
    }

    private val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun putValue(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBooleanValue(key: String): Boolean = preferences.getBoolean(key, false)
}
