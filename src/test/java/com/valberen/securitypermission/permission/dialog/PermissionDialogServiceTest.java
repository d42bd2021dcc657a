package com.valberen.securitypermission.permission.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gallery.ISyncGallery;

/** A client binds PermissionDialogService and talks to it through Messengers: dialog results and protected photos. */
@RunWith(RobolectricTestRunner.class)
public class PermissionDialogServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOffAnswersTheWaitingClientWithTheDefaultResultOncePerRequest() throws Exception {
        Messenger service = bind();
        BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        Message show = Message.obtain(null, 101);
        show.replyTo = client;
        service.send(show);
        ShadowLooper.idleMainLooper();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Message reply = awaitReply(replies);
        assertEquals(211, reply.what);
        assertEquals(1, reply.getData().getInt("res"));
        assertEquals(false, reply.getData().getBoolean("save", true));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(awaitReply(replies));

        // A new request is owed a result again.
        Message again = Message.obtain(null, 101);
        again.replyTo = client;
        service.send(again);
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        reply = awaitReply(replies);
        assertEquals(211, reply.what);
        assertEquals(1, reply.getData().getInt("res"));
    }

    @Test
    public void photoDeletedInAnotherUsersGalleryGoesToTheRecycleBin() throws Exception {
        BlockingQueue<List<String>> recycled = new LinkedBlockingQueue<>();
        // The Gallery's sync service, as the bind reaches it on a device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.oplus.gallery3d.sync.action.SyncOperate").setComponent(new ComponentName(
                        "com.oplus.gallery3d", "com.oplus.gallery3d.sync.SyncGallery3dService")),
                new ComponentName("com.oplus.gallery3d", "com.oplus.gallery3d.sync.SyncGallery3dService"),
                new ISyncGallery.Stub() {
                    @Override
                    public List<String> moveToRecycleBin(List<String> files, String callerPackage) {
                        recycled.add(files);
                        return files;
                    }
                });
        Messenger service = bind();

        Message deleted = Message.obtain(null, 10003);
        Bundle data = new Bundle();
        data.putInt("UID", 1010123);  // user 10
        data.putString("PATH", "/10/DCIM/Camera/beach.jpg");
        data.putString("PKGNAME", "com.example.maps");
        data.putInt("OP", 1);
        deleted.setData(data);
        service.send(deleted);

        List<String> files = null;
        for (int i = 0; i < 100 && files == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);  // the recycle waits 3 s for a repeat
            files = recycled.poll(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of("/storage/emulated/10/DCIM/Camera/beach.jpg"), files);
    }

    private Messenger bind() {
        Intent intent = new Intent("valberen.safecenter.permission.PERMISSION_DIALOG_SERVICE").setPackage(app.getPackageName());
        return new Messenger(Robolectric.buildService(PermissionDialogService.class, intent).create().get().onBind(intent));
    }

    /** The next reply within 5 s of main-looper time (and as much real time); null without one. */
    private static Message awaitReply(BlockingQueue<Message> replies) throws InterruptedException {
        for (int i = 0; i < 50 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return replies.poll();
    }
}
