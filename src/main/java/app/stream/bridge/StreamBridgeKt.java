/*
 * Static entry points that forward each call to a factory class: wrap an InputStream as a Source,
 * wrap a Source as a BufferedSource, and pass an AssertionError to a check whose result is
 * returned unchanged.
 */
package app.stream.bridge;

import java.io.InputStream;

public final class StreamBridgeKt {
    public static final BufferedSource buffer(Source $this$buffer) {
        return RealBufferedSourceFactory.buffer($this$buffer);
    }

    public static final Source source(InputStream $this$source) {
        Source result = OkioSourceFactory.source($this$source);
        return result;
    }

    public static final boolean isAndroidGetsocknameError(AssertionError $this$isAndroidGetsocknameError) {
        boolean result = OkioSourceFactory.isAndroidGetsocknameError($this$isAndroidGetsocknameError);
        return result;
    }
}
