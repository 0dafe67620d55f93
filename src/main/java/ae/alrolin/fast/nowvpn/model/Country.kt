/*
 * A cached country keyed by code; a higher score lists it earlier.
 */
package ae.alrolin.fast.nowvpn.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Country(var name: String, @PrimaryKey var code: String, var score: Long = 0)
