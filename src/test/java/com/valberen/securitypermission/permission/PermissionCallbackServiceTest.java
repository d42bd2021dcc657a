package com.valberen.securitypermission.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Another app binds PermissionCallbackService, registers its listener (its own binder, or this app's listener Stub) and hears of each permission change until it unregisters. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCallbackServiceTest {
    private static final String MANAGER = "com.valberen.securitypermission.permission.IPermissionCallbackManager";
    private static final String LISTENER = "com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener";

    @Test
    public void registeredListenersHearOfChangesUntilTheyUnregister() throws Exception {
        IBinder service = Robolectric.buildService(PermissionCallbackService.class).create().get().onBind(new Intent());
        BlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
        Binder listener = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(LISTENER);
                heard.add(data.readInt());
                reply.writeNoException();
                return true;
            }
        };
        BlockingQueue<Integer> heardByStub = new LinkedBlockingQueue<>();
        OnSecurityPermissionChangeListener.Stub stub = new OnSecurityPermissionChangeListener.Stub() {
            @Override
            public void onSecurityPermissionChanged(int permission) {
                heardByStub.add(permission);
            }
        };

        call(service, 3, data -> data.writeInt(5));  // no listener yet: nobody hears it
        call(service, 1, data -> data.writeStrongBinder(listener));
        call(service, 1, data -> data.writeStrongBinder(stub));
        call(service, 3, data -> data.writeInt(7));
        assertEquals(Integer.valueOf(7), heard.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(7), heardByStub.poll(5, TimeUnit.SECONDS));
        call(service, 2, data -> data.writeStrongBinder(listener));
        call(service, 2, data -> data.writeStrongBinder(stub));
        call(service, 3, data -> data.writeInt(8));
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
        assertNull(heardByStub.poll(0, TimeUnit.MILLISECONDS));
    }

    /** A call as the other app's proxy makes it. */
    private static void call(IBinder service, int code, Consumer<Parcel> arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MANAGER);
            arguments.accept(data);
            service.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
