/*
 * Defines the Room queries over the cached tables. Every insert replaces any row with the same
 * primary key, so saving a fetched list overwrites older copies of the same country, host, time
 * row or config id.
 */
package ae.alrolin.fast.nowvpn.database

import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VPNDao {
    /**
     * Gives null until a config row has been saved.
     */
    @Query("SELECT * FROM FBConfig LIMIT 1")
    fun getFBConfig(): FBConfig?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateFBConfig(config: FBConfig)

    /**
     * Clears the whole table. addCountry alone only upserts, so countries dropped from a newer
     * list would otherwise remain.
     */
    @Query("DELETE FROM Country")
    fun deleteAllCountry()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addCountry(countries: List<Country>)

    /**
     * Highest score first, which is the order the picker shows.
     */
    @Query("SELECT * FROM Country ORDER BY score DESC")
    fun getAllCountry(): List<Country>

    @Query("SELECT * FROM Country WHERE code = :code")
    fun getCountryByCode(code: String): Country?

    @Query("SELECT * FROM CountryTimeUpdate WHERE countryShort = :code")
    fun getTimeUpdateOfCountry(code: String): CountryTimeUpdate?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateTimeUpdate(timeUpdate: CountryTimeUpdate)

    /**
     * VPNBook servers are kept apart by the flag: per-country queries see only vpnBook = 0 rows,
     * and the VPNBook queries below see only vpnBook = 1 rows.
     */
    @Query("SELECT * FROM VPNObject WHERE country = :code AND vpnBook = 0")
    fun getVPNOfCountry(code: String): List<VPNObject>

    @Query("DELETE FROM VPNObject WHERE country = :code AND vpnBook = 0")
    fun deleteVPNOfCountry(code: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addVPN(servers: List<VPNObject>)

    @Query("SELECT * FROM VPNObject WHERE vpnBook = 1")
    fun getVPNBook(): List<VPNObject>

    @Query("DELETE FROM VPNObject WHERE vpnBook = 1")
    fun deleteVPNBook()

    /**
     * hostName is the primary key, so this removes one server whatever its country or flag.
     */
    @Query("DELETE FROM VPNObject WHERE hostName = :hostName")
    fun deleteVPN(hostName: String)
}
