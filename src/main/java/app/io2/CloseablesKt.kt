package app.io2

/**
 * Closes [thisCloseable] if present; a failure while closing is attached to [cause] as suppressed.
 */
fun closeWithSuppressed(thisCloseable: AutoCloseable?, cause: Throwable?) =
    when {
        thisCloseable == null -> {}
        // With no pending failure, an exception from close propagates to the caller.
        cause == null -> thisCloseable.close()
        else ->
            try {
                thisCloseable.close()
            } catch (closeException: Throwable) {
                // The original failure stays the one thrown; the close failure is only recorded on
                // it.
                cause.addSuppressed(closeException)
            }
    }
