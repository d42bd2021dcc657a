package com.oplus.securitypermission;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

/**
 * The host's part of a FileObserver: on a device the kernel tells an observer when a writer closes a watched file
 * (CLOSE_WRITE); the JVM's watch service tells only that the file changed, so each change is told as CLOSE_WRITE.
 */
@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver {
    @RealObject private FileObserver observer;
    private List<File> files;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
    }

    @Implementation
    protected void startWatching() throws IOException {
        WatchService watcher = FileSystems.getDefault().newWatchService();
        for (File file : files) {
            file.getParentFile().toPath().register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
        }
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = watcher.take();
                    key.pollEvents().forEach(event -> files.stream()
                            .filter(file -> file.getName().equals(event.context().toString()))
                            .forEach(file -> observer.onEvent(FileObserver.CLOSE_WRITE, file.getName())));
                    key.reset();
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
