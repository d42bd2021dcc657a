/*
 * Turns an accept bitmask and a reject bitmask into a map from permission name to target state,
 * using PermissionConstants.permissionList to map each bit index to a name. Accept bits get state
 * 0 and reject bits state 1. Reject is applied second, so a bit set in both masks ends up as 1.
 * For example, accept 5 (binary 101) maps the entries at positions 0 and 2 to state 0.
 */
package app.quickfix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.jaltalor.PermissionConstants;
import app.log.Logger2;

public class QuickFixEntity {

    public QuickFixEntity(final String pkgName, final long accept, final long reject) {
        this.pkgName = pkgName;
        acceptBits = accept;
        rejectBits = reject;

        // accepted permissions get state 0, rejected ones state 1
        applyBits(toBitIndices(acceptBits), 0);
        applyBits(toBitIndices(rejectBits), 1);

        Logger2.debug(TAG, "init : " + pkgName + " , " + acceptBits + " , " + rejectBits);
        Logger2.debug(TAG, "init : " + permissionStates.toString());
    }

    // indices of the set bits, counted from the least significant bit
    private HashSet<Integer> toBitIndices(long value) {
        HashSet<Integer> indices = new HashSet<>();
        // Reversing the binary string puts bit i at char i. For example, 6 gives "110", reversed
        // to "011", which yields indices 1 and 2. A negative value has all 64 digits, so index 63
        // is included.
        String binaryString = new StringBuffer(Long.toBinaryString(value)).reverse().toString();
        char[] chars = binaryString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '1') {
                indices.add(i);
            }
        }
        return indices;
    }

    private void applyBits(HashSet<Integer> bits, int state) {
        if (bits == null) {
            return;
        }
        // Any other state is ignored, so the map only ever holds 0 or 1.
        if (state != 0 && state != 1) {
            return;
        }
        // The map is created on the first call, even when the set is empty, so it is non-null once
        // the constructor returns.
        if (permissionStates == null) {
            permissionStates = new HashMap<>();
        }

        for (int bit : bits) {
            try {
                // An index past the end of permissionList throws and is only logged; the other
                // bits are still applied.
                permissionStates.put(PermissionConstants.permissionList.get(bit), state);
            } catch (Exception e) {
                Logger2.error(TAG, "maybe out of array. " + e.getMessage());
            }
        }
    }

    public Map<String, Integer> getPermissionStates() {
        return permissionStates;
    }

    public String getPkgName() {
        return pkgName;
    }

    private String pkgName;
    private long acceptBits;
    private long rejectBits;

    private Map<String, Integer> permissionStates;


    private static final String TAG = "QuickFixEntity";

}
