/*
 * Defines the receiving side of a Binder interface through which other processes register and
 * unregister permission-change listeners and ask for a change notification. A concrete subclass of
 * Stub supplies the three methods, and onTransact decodes each incoming transaction and calls
 * them. Listeners arrive as binders and are converted with
 * OnSecurityPermissionChangeListener.Stub.asInterface, so a remote listener reaches the
 * implementation as a Proxy.
 */
package com.valberen.securitypermission.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PermissionCallbackManager extends IInterface {
    void unregisterListener(OnSecurityPermissionChangeListener onSecurityPermissionChangeListener);

    void notifyPermissionChanged(int i);

    void registerListener(OnSecurityPermissionChangeListener onSecurityPermissionChangeListener);

    public static abstract class Stub extends Binder implements PermissionCallbackManager {
        public Stub() {
            attachInterface(this, "com.valberen.securitypermission.permission.IPermissionCallbackManager");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 must carry this interface's token; otherwise
            // enforceInterface throws before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.valberen.securitypermission.permission.IPermissionCallbackManager");
            }
            if (code == 1598968902) {
                reply.writeString("com.valberen.securitypermission.permission.IPermissionCallbackManager");
                return true;
            }
            switch (code) {
                case 1:
                    // A null binder from readStrongBinder becomes a null listener, because
                    // asInterface returns null for null.
                    registerListener(OnSecurityPermissionChangeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    unregisterListener(OnSecurityPermissionChangeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    notifyPermissionChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
