package permission.preset;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pritenix.FeatureFlags;
import app.log.Logger2;

/**
 * Holds per-package permission records and resolves their effective state.
 *
 * <p>Maintains two per-package record maps, a preset record read from
 * SharedPreferences, and factory-loaded records (from XML assets and config
 * files) so that factory-listed packages are excluded from the counters.</p>
 */
public class PresetPermissionManager {
    /**
     * Both maps are replaced in init() and stay empty until then, so before init() every query
     * returns 0.
     */
    private Map<String, PermissionRecord> acceptRecords = new HashMap<>();
    private Context context;
    private PermissionRecord presetRecord = new PermissionRecord();
    private Map<String, PermissionRecord> rejectRecords = new HashMap<>();
    private HashMap<String, PermissionRecord> factoryPermissions = new HashMap<>();

    public PresetPermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 unless the package appears in both maps; otherwise it counts the bits the two
     * records share.
     */
    private int computePermissionState(String packageName) {
        if (!acceptRecords.containsKey(packageName) || !rejectRecords.containsKey(packageName)) {
            return 0;
        }
        return SuggestPermissionUtils.countCommonBits(context, acceptRecords.get(packageName), rejectRecords.get(packageName));
    }

    private void initPresetPermissions() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("preset_permission", 0);
            long acc = prefs.getLong("accept", 0L);
            long rej = prefs.getLong("reject", 0L);
            long pmt = prefs.getLong("prompt", 0L);
            presetRecord.accept = acc;
            presetRecord.reject = rej;
            presetRecord.prompt = pmt;

            // Load factory permission records from built-in asset and config path
            FactoryPermissionLoader loader = new FactoryPermissionLoader();
            // Done after the preset record is filled, so a loader failure leaves the preset masks
            // in place and keeps the previous factory map.
            factoryPermissions = loader.loadFactoryRecords(context);
        } catch (Exception ex) {
            Logger2.warn("SPM", "initPresetPermissions:" + ex.getMessage());
        }
    }

    private void applyFromMaps(String packageName) {
        if (!acceptRecords.containsKey(packageName) || !rejectRecords.containsKey(packageName)) {
            return;
        }
        SuggestPermissionUtils.saveRecord(context, packageName, acceptRecords.get(packageName), rejectRecords.get(packageName));
    }

    /**
     * Counts the packages in the reject map, other than factory-listed ones, whose state is
     * greater than zero. For example, states of 3, 0 and 1 give 2.
     */
    public int countUnsetPermissions() {
        int total = 0;
        try {
            if (rejectRecords.size() == 0) {
                return 0;
            }
            Iterator<String> iter = rejectRecords.keySet().iterator();
            while (iter.hasNext()) {
                String pkgName = iter.next();
                if (factoryPermissions.keySet().contains(pkgName)) {
                    // Skip factory-listed packages, not counted
                } else {
                    total += getPermissionState(pkgName) > 0 ? 1 : 0;
                }
            }
        } catch (Exception ex) {
            Logger2.warn("SPM", ex.getMessage());
        }
        return total;
    }

    /**
     * Sums the state values themselves instead of counting packages, so states of 3, 0 and 1 give
     * 4.
     */
    public int sumOptPermissions() {
        int total = 0;
        try {
            if (rejectRecords.size() == 0) {
                return 0;
            }
            Iterator<String> iter = rejectRecords.keySet().iterator();
            while (iter.hasNext()) {
                String pkgName = iter.next();
                if (factoryPermissions.keySet().contains(pkgName)) {
                    // Skip factory-listed packages
                } else {
                    int count = getPermissionState(pkgName);
                    if (count > 0) {
                        Logger2.debug("SPM", "getOptPN  packageName " + pkgName + " , " + count);
                    }
                    total += count;
                }
            }
        } catch (Exception ex) {
            Logger2.warn("SPM", ex.getMessage());
        }
        return total;
    }

    /**
     * Per-package records take precedence. Without them, a nonzero preset record stands in for the
     * accept side, except for factory-listed packages or packages with no reject record, which
     * return 0.
     */
    public int getPermissionState(String packageName) {
        if (acceptRecords.containsKey(packageName) && rejectRecords.containsKey(packageName)) {
            return computePermissionState(packageName);
        } else if (!presetRecord.hasAnyBits()) {
            return 0;
        } else {
            // The factory exclusion applies only on this fallback path; a package that is present
            // in both maps is counted even if it is factory-listed.
            return factoryPermissions.keySet().contains(packageName) || !rejectRecords.containsKey(packageName) ? 0 :
                    SuggestPermissionUtils.countCommonBits(context, presetRecord, rejectRecords.get(packageName));
        }
    }

    /**
     * When the feature is enabled, initializes the in-memory permission maps,
     * the preset record and the factory-loaded permissions.
     */
    public void init() {
        // When the feature is off, the maps stay empty and every count and state is 0.
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            acceptRecords = SuggestPermissionUtils.loadAll(this.context);
            rejectRecords = SuggestPermissionUtils.loadFromProvider(this.context);
            initPresetPermissions();
        }
    }

    /**
     * Only packages with a reject record are visited, because applyPermission writes nothing for
     * the others.
     */
    public void refreshAll() {
        if (this.rejectRecords != null) {
            Iterator<Map.Entry<String, PermissionRecord>> iterator = this.rejectRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PermissionRecord> item = iterator.next();
                applyPermission(item.getKey());
            }
        }
    }

    /**
     * Re-resolves and persists the effective permission record for one package.
     *
     * <p>Uses the in-memory maps when both records exist for the package;
     * otherwise, if the preset record has any bits set and the package has a
     * record in the reject map, uses the preset record instead.</p>
     */
    public void applyPermission(String packageName) {
        if (acceptRecords.containsKey(packageName) && rejectRecords.containsKey(packageName)) {
            applyFromMaps(packageName);
        } else if (!presetRecord.hasAnyBits()) {
            return;
        } else {
            // The preset record supplies the accept side here. Unlike getPermissionState,
            // factory-listed packages are not excluded on this path.
            if (rejectRecords.containsKey(packageName)) {
                SuggestPermissionUtils.saveRecord(this.context, packageName, presetRecord, rejectRecords.get(packageName));
            }
        }
    }
}
