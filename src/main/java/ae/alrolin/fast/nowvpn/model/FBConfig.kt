package ae.alrolin.fast.nowvpn.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The one stored config row: when the country list was last fetched. */
@Entity
class FBConfig {
    @PrimaryKey
    var id: Int = 0
    var lastUpdateCountry: Long = 0
}
