/*
 * Provides UI helpers for the screens: an asset image loader that clears the view on failure, a
 * dialog with optional extra buttons, and a one-button notice.
 */
package ae.alrolin.fast.nowvpn.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.IOException

private const val ASSET_PREFIX = "file:///android_asset/"

/** Shows an image of the app's assets, given as file:///android_asset/... */
fun ImageView.load(path: String) {
    try {
        context.assets.open(path.removePrefix(ASSET_PREFIX)).use { setImageBitmap(BitmapFactory.decodeStream(it)) }
    } catch (e: IOException) {
        // A missing asset clears the image rather than keeping the previous one.
        setImageDrawable(null)
    }
}

/** A dialog with up to three buttons; each action gets the dialog. */
fun Activity.showConfirm(message: String, title: String,
                         positive: String, onPositive: (DialogInterface) -> Unit,
                         negative: String? = null, onNegative: ((DialogInterface) -> Unit)? = null,
                         neutral: String? = null, onNeutral: ((DialogInterface) -> Unit)? = null) {
    if (isFinishing) return
    // A null negative or neutral label leaves that button out, so only the positive button is sure
    // to appear.
    AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(positive) { dialog, _ -> onPositive(dialog) }
            .setNegativeButton(negative) { dialog, _ -> onNegative?.invoke(dialog) }
            .setNeutralButton(neutral) { dialog, _ -> onNeutral?.invoke(dialog) }
            .show()
}

fun showNotice(context: Context, message: String) {
    // The null listener still closes the dialog on OK, because AlertDialog dismisses itself after
    // any button press.
    AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}
