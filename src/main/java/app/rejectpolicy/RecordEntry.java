/*
 * Per-package record: key holds the package, and valuesByPermission maps each permission to a
 * policy-specific value.
 */
package app.rejectpolicy;

import java.util.HashMap;

public class RecordEntry<T> {
    public String key;
    public HashMap<String, T> valuesByPermission = new HashMap<>();
}
