/*
 * Declares a Binder interface with a single call that hands one int to a listener. It also
 * provides a client-side Proxy that sends that int to another process. Stub.asInterface turns an
 * IBinder into a usable listener: it returns the local object when the binder lives in this
 * process and implements the interface, and otherwise wraps the binder in a Proxy.
 */
package com.valberen.securitypermission.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnSecurityPermissionChangeListener extends IInterface {
    void onSecurityPermissionChanged(int i) throws RemoteException;

    public static abstract class Stub extends Binder implements OnSecurityPermissionChangeListener {
        public static OnSecurityPermissionChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface("com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
            if (iIn != null && (iIn instanceof OnSecurityPermissionChangeListener)) {
                return (OnSecurityPermissionChangeListener) iIn;
            }
            // A remote or non-matching binder gets a Proxy, so each call becomes a transaction on
            // that binder.
            return new Proxy(obj);
        }

        private static class Proxy implements OnSecurityPermissionChangeListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public void onSecurityPermissionChanged(int permission) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
                    data.writeInt(permission);
                    // Code 1 must match what the receiving side dispatches on; flags 0 make this a
                    // two-way call that waits for the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the transaction or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
