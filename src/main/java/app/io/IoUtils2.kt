package app.io

import java.io.Closeable
import java.io.IOException

/**
 * Closes a Closeable; when a primary throwable is given, close failures are
 * added to it as suppressed instead of being thrown.
 */
object IoUtils2 {
    @Throws(IOException::class)
    fun closeSuppressing(closeable: Closeable?, primary: Throwable?) {
        if (closeable == null) return
        when (primary) {
            // Without a primary throwable, a close failure propagates to the caller.
            null -> closeable.close()
            else -> try {
                closeable.close()
            } catch (suppressed: Throwable) {
                // Observable: appears in the exception's suppressed set.
                primary.addSuppressed(suppressed)
            }
        }
    }
}
