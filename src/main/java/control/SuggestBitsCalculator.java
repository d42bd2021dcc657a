package control;

import android.content.Context;

import app.jaltalor.PermissionConstants;

/**
 * Computes the "prompt" bits of a pp_permission row: every permission the package requests that
 * has a bit and is neither accepted nor rejected is asked for.
 */
public final class SuggestBitsCalculator {
    private SuggestBitsCalculator() {
    }

    public static long calculateSuggestBits(Context context, String packageName, long accept, long reject,
            String[] requestedPermissions) {
        long prompt = 0;
        if (requestedPermissions == null) {
            return prompt;
        }
        for (String permission : requestedPermissions) {
            int index = PermissionConstants.permissionList.indexOf(permission);
            if (index != -1) {
                prompt |= 1L << index;
            }
        }
        return prompt & ~accept & ~reject;
    }
}
