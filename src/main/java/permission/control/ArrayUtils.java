/*
 * Linear search over an object array using Objects.equals, so a null target matches a null
 * element; a null array gives -1 and contains false.
 */
package permission.control;

import java.util.Objects;

public final class ArrayUtils {
    public static <T> boolean contains(T[] arr, T target) {
        return indexOf(arr, target) != -1;
    }

    public static <T> int indexOf(T[] arr, T target) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(arr[i], target)) {
                return i;
            }
        }
        return -1;
    }
}
