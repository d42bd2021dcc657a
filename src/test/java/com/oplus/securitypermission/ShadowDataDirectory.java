package com.oplus.securitypermission;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host's part of a device's data partition (Environment.getDataDirectory(), "/data" on a device, which this host
 * lacks): a folder of each test's own, with the folder the system makes there on a device for the vendor's overlay
 * settings (oplus/os/systemalert). Robolectric's Environment shadow does the rest.
 */
@Implements(Environment.class)
public class ShadowDataDirectory extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        File data = RuntimeEnvironment.getTempDirectory().createIfNotExists("data").toFile();
        new File(data, "oplus/os/systemalert").mkdirs();
        return data;
    }
}
