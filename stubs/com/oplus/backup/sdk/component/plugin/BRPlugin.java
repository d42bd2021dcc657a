// Stand-in for the backup/restore SDK's common base of BackupPlugin and RestorePlugin: holds the host objects and opens files under the backup folder.
package com.oplus.backup.sdk.component.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public abstract class BRPlugin {
    private BRPluginHandler pluginHandler;
    // Kept open for the plugin's life: a dropped ParcelFileDescriptor closes its descriptor.
    private final List<ParcelFileDescriptor> openFiles = new ArrayList<>();

    public void onCreate(Context context, BRPluginHandler pluginHandler, BREngineConfig config) {
        this.pluginHandler = pluginHandler;
    }

    public BRPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    /** mode is a ParcelFileDescriptor.MODE_* set; null when the file can't be opened. */
    public FileDescriptor getFileDescriptor(String path, int mode) {
        File file = new File(path);
        if ((mode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            file.getParentFile().mkdirs();
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, mode);
            synchronized (openFiles) {
                openFiles.add(pfd);
            }
            return pfd.getFileDescriptor();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public abstract FileDescriptor getFileDescriptor(String path);

    public abstract Bundle onPrepare(Bundle extras);

    public abstract Bundle onPreview(Bundle extras);

    public abstract void onPause(Bundle extras);

    public abstract void onContinue(Bundle extras);

    public abstract void onCancel(Bundle extras);

    public abstract Bundle onDestroy(Bundle extras);
}
