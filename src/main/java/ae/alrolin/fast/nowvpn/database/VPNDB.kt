/*
 * Holds the app's one Room database, with tables for countries, their fetch times, the config row
 * and servers. It is built once into a static field and then returned by getInstance.
 */
package ae.alrolin.fast.nowvpn.database

import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Country::class, CountryTimeUpdate::class, FBConfig::class, VPNObject::class], version = 1, exportSchema = false)
abstract class VPNDB : RoomDatabase() {
    abstract fun vpnDao(): VPNDao

    companion object {
        private lateinit var instance: VPNDB

        /** Called once by the Application; the activities query on the main thread. */
        fun init(context: Context) {
            // Main-thread queries are allowed, so DAO calls block the calling thread.
            instance = Room.databaseBuilder(context, VPNDB::class.java, "vpn.db").allowMainThreadQueries().build()
        }

        /**
         * Calling this before init throws UninitializedPropertyAccessException, because the
         * lateinit field is still unset.
         */
        fun getInstance(): VPNDB = instance
    }
}
