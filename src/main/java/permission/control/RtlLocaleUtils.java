/*
 * Reports whether the application's current configuration lays views out right to left.
 */
package permission.control;

import android.content.Context;
import android.view.View;

import com.valberen.securitypermission.PermissionApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RtlLocaleUtils {

    private static final Set<String> RTL_LANGUAGES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "ha",
                    "iw",
                    "ji",
                    "ae",
                    "ar",
                    "arc",
                    "bcc",
                    "bqi",
                    "ckb",
                    "dv",
                    "fa",
                    "glk",
                    "he",
                    "ku",
                    "mzn",
                    "nqo",
                    "pnb",
                    "ps",
                    "sd",
                    "ug",
                    "ur",
                    "yi"
            )
    ));

    /**
     * Reads the layout direction from the application context of the PermissionApplication
     * singleton rather than from any activity, so getInstance must return a live instance by the
     * time this runs.
     */
    public static boolean isRtlLayout() {
        Context context = PermissionApplication.getInstance().getApplicationContext();
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
