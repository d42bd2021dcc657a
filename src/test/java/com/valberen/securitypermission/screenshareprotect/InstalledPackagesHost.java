package com.valberen.securitypermission.screenshareprotect;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/** The package manager's per-user list of installed packages, which Robolectric lacks: the apps installed for the test are user 0's. */
@Implements(ApplicationPackageManager.class)
public class InstalledPackagesHost extends ShadowApplicationPackageManager {

    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return userId == UserHandle.USER_SYSTEM ? getInstalledPackages(flags) : new ArrayList<>();
    }
}
