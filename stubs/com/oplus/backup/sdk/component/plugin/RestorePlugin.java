// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.component.plugin.RestorePlugin: a plugin that reads its data back from the backup folder.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public abstract class RestorePlugin extends BRPlugin {

    /** Opens the file for reading; null when it is not in the backup. */
    @Override
    public FileDescriptor getFileDescriptor(String path) {
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public abstract void onRestore(Bundle extras);
}
