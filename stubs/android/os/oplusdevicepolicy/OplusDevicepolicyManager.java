// Stand-in for the vendor framework's android.os.oplusdevicepolicy.OplusDevicepolicyManager: a policy list is the comma-separated system property of that name.
package android.os.oplusdevicepolicy;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OplusDevicepolicyManager {
    private static final OplusDevicepolicyManager INSTANCE = new OplusDevicepolicyManager();

    public static OplusDevicepolicyManager getInstance() {
        return INSTANCE;
    }

    /** type is the vendor's list kind. */
    public List<String> getList(String name, int type) {
        String value = SystemProperties.get(name);
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(",")));
    }
}
