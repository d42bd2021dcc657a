package control;

import android.content.Context;

import permission.preset.PresetPermissionManager;

/**
 * Applies the ROM's preset and factory permission records to the pp_permission rows. The records
 * are loaded once per process; the first call loads them.
 */
public final class RomPermissionHelper {
    private static PresetPermissionManager manager;

    private RomPermissionHelper() {
    }

    public static synchronized void loadRomData(Context context) {
        manager = new PresetPermissionManager(context.getApplicationContext());
        manager.init();
    }

    private static synchronized PresetPermissionManager getManager(Context context) {
        if (manager == null) {
            loadRomData(context);
        }
        return manager;
    }

    /** Writes the ROM records of every package that has one. */
    public static void syncRomDefaults(Context context) {
        getManager(context).refreshAll();
    }

    /** Writes the ROM record of one package, if it has one. */
    public static void updateRomPackage(Context context, String packageName) {
        getManager(context).applyPermission(packageName);
    }
}
