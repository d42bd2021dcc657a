package com.valberen.securitypermission.screenshareprotect;

import android.media.projection.MediaProjectionInfo;
import android.media.projection.MediaProjectionManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The system's media projection service, which Robolectric lacks: one active projection at most, which a stop ends. */
@Implements(MediaProjectionManager.class)
public class ProjectionHost {
    private static MediaProjectionInfo active;

    /** An app starts sharing the screen. */
    public static void start(String packageName) {
        active = new MediaProjectionInfo(packageName, UserHandle.of(0), null);
    }

    public static MediaProjectionInfo active() {
        return active;
    }

    @Implementation
    protected MediaProjectionInfo getActiveProjectionInfo() {
        return active;
    }

    @Implementation
    protected void stopActiveProjection() {
        active = null;
    }

    @Resetter
    public static void reset() {
        active = null;
    }
}
