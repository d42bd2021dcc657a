package com.valberen.securitypermission.screenshareprotect;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed packages of a user, which Robolectric's package manager answers with null: the host has one user,
 * whose packages are those installed for the run.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUserPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return userId == UserHandle.myUserId() ? getInstalledPackages(flags) : new ArrayList<>();
    }
}
