/* Stand-in for anko's startActivityForResult (the library is not served for this build). */
package org.jetbrains.anko

import android.app.Activity
import android.content.Intent

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int) =
        startActivityForResult(Intent(this, T::class.java), requestCode)
