package flags;

/** The default-app types, one bit each, in the order their providers are built. */
public final class DefaultAppFlags {
    public static final int[] TYPES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};

    private DefaultAppFlags() {
    }
}
