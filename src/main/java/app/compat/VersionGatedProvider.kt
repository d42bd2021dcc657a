package app.compat

import app.base.BaseProvider
import app.modern.ModernProvider
import app.provider.Provider

/**
 * Returns [ModernProvider] on API 34 and newer, or when the SDK level can't be read.
 */
open class VersionGatedProvider : BaseProvider() {

    private fun isSdkAtLeast(level: Int): Boolean {
        val sdkInt = BuildVersion.sdkInt
        // An unreadable SDK level counts as new enough, so the modern path is the fallback.
        return if (sdkInt == null) true else sdkInt >= level
    }

    override fun resolveProvider(): Provider {
        if (isSdkAtLeast(34)) {
            return ModernProvider()
        }
        return super.resolveProvider()
    }

    /** Holder for the SDK_INT value read by reflection. */
    private object BuildVersion {
        /** Null when SDK_INT can't be read or isn't positive. */
        @JvmField
        val sdkInt: Int? = run {
            // Any reflection failure or a non-Int field yields null rather than throwing.
            val value = runCatching {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            }.getOrNull()
            // Zero or negative readings are treated like a failed read, which the gate then counts
            // as new enough.
            if (value != null && value > 0) value else null
        }
    }
}
