/*
 * Defines a one-method Binder callback that carries an int permission value between processes. A
 * caller wraps a received IBinder with Stub.asInterface, which returns a local implementation
 * directly or else a Proxy that packs each call into a Parcel sent with transaction code 1. On the
 * receiving side, Stub.onTransact checks the descriptor token, reads the int and calls the
 * implementer's onSecurityPermissionChanged. Proxy and Stub must agree on the descriptor string
 * and the transaction code.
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
        public Stub() {
            attachInterface(this, "com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION,
            // must carry the descriptor token; system codes such as the descriptor query skip this
            // check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
            }
            // This is Binder.INTERFACE_TRANSACTION, which asks the object for its descriptor
            // string.
            if (code == 1598968902) {
                reply.writeString("com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
                return true;
            }
            if (code == 1) {
                onSecurityPermissionChanged(data.readInt());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static OnSecurityPermissionChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process hands back the implementation itself, so calls on it
            // skip marshalling.
            IInterface iIn = obj.queryLocalInterface("com.valberen.securitypermission.permission.IOnSecurityPermissionChangeListener");
            if (iIn != null && (iIn instanceof OnSecurityPermissionChangeListener)) {
                return (OnSecurityPermissionChangeListener) iIn;
            }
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
                    // Flags 0 makes a blocking two-way call, and readException then rethrows any
                    // exception the remote side wrote.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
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
