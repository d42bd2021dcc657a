// Stand-in for the vendor statistics (track) SDK's AgentLog (renamed package logging), written to android.util.Log.
package logging;

import android.util.Log;

import java.util.function.Supplier;

public class AgentLog {

    public static void error(String tag, Supplier<String> message) {
        Log.e(tag, message.get());
    }
}
