/*
 * Converts between permission bit masks and other forms. One method lists the set bit positions of
 * a long. The other folds a name-to-mode map into a PermissionMask, where each known name's bit is
 * set in at most one of accept, reject or prompt.
 */
package app.permission.suggest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.log.Logger2;
import permission.preset.PermissionMask;
import app.jaltalor.PermissionConstants;

public class PermissionBits {

    /**
     * Reversing the binary string makes index i match bit i: 5 (binary 101) gives {0, 2}, and 0
     * gives an empty set. A negative value yields all 64 digits, so bit 63 is included.
     */
    public static HashSet<Integer> toBitIndexSet(long permissionBits) {
        HashSet<Integer> permissionBitSet = new HashSet<>();
        StringBuffer buffer = new StringBuffer(Long.toBinaryString(permissionBits));
        char[] chars = buffer.reverse().toString().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '1') {
                permissionBitSet.add(i);
            }
        }
        return permissionBitSet;
    }

    /**
     * Null or empty input returns an empty mask. Names not in permissionList are skipped, and
     * values other than 0, 1 and 2 leave the bit as it was. An exception, such as a null value
     * failing to unbox, stops the loop, but the partly built mask is still returned.
     */
    public static PermissionMask buildPermissionBits(HashMap<String, Integer> permissions) {
        PermissionMask mask = new PermissionMask();
        if (permissions == null || permissions.size() == 0) {
            return mask;
        }
        try {
            for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
                String permission = entry.getKey();
                int value = entry.getValue();
                // The bit position is the name's index in permissionList; a 1L shift uses only
                // the low six bits, so indices from 64 up wrap onto lower bits.
                int shift = PermissionConstants.permissionList.indexOf(permission);
                if (shift == -1) {
                    continue;
                }
                long bits = 1L << shift;
                //accept
                if (value == 0) {
                    mask.accept |= bits;
                    mask.reject = mask.reject & (~bits);
                    mask.prompt = mask.prompt & (~bits);
                }
                //reject
                else if (value == 1) {
                    mask.accept = mask.accept & (~bits);
                    mask.reject |= bits;
                    mask.prompt = mask.prompt & (~bits);
                }
                //prompt
                else if (value == 2) {
                    mask.accept = mask.accept & (~bits);
                    mask.reject = mask.reject & (~bits);
                    mask.prompt |= bits;
                }
            }
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
        return mask;
    }
}
