package com.valberen.securitypermission.permission;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

/** The system's part that Robolectric leaves out (it answers null): the apps of another user are this host's installed apps. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUserApps extends ShadowApplicationPackageManager {
    /** While set, the lookup fails (answers null), as the system's may for a user it can't read. */
    static boolean failing;

    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return failing ? null : getInstalledPackages(flags);
    }
}
