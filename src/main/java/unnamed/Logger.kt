/*
 * Writes invalid-argument messages to Android's error log under one fixed tag.
 */
package unnamed

import android.util.Log

internal object Logger {
    fun illegalArgument(message: String) { Log.e("unnamed", message) }
}
