// Stand-in for the backup/restore SDK's com.oplus.backup.sdk.component.plugin.BackupPlugin: a plugin that writes its data into the backup folder.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public abstract class BackupPlugin extends BRPlugin {

    /** Opens the file for writing, creating it and its folders. */
    @Override
    public FileDescriptor getFileDescriptor(String path) {
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    public abstract void onBackup(Bundle extras);
}
