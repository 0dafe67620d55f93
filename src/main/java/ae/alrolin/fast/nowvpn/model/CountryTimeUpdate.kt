package ae.alrolin.fast.nowvpn.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** When the servers of a country (or of "vpnbook") were last fetched. */
@Entity
class CountryTimeUpdate {
    @PrimaryKey
    var countryShort: String = ""
    var lastUpdate: Long = 0
}
