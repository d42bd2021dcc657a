/*
 * Reports whether the context's user is unlocked, returning false when the context or the
 * UserManager service is null.
 */
package app.util;

import android.content.Context;
import android.os.UserManager;

public final class UserStateUtil {

    public static boolean isUserUnlocked(Context context) {


        if (context == null) {
            return false;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        if (userManager == null) {
            return false;
        }
        return userManager.isUserUnlocked();
    }
}
