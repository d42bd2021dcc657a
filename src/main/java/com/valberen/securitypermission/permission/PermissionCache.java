/*
 * Defines a Binder interface for a cache of per-package values and one default value, with both
 * ends of the wire protocol. Callers use Stub.asInterface to get either the local object or a
 * Proxy, which turns each method into a numbered transaction. The service side extends Stub, whose
 * onTransact reads the arguments in the same order and calls the abstract methods. The codes are 1
 * for updateShortcutABMap, 2 for getABAppsValue, 3 for setDefaultAppsValue and 4 for
 * getDefaultAppsValue, so Proxy and onTransact must always change together.
 */
package com.valberen.securitypermission.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public interface PermissionCache extends IInterface {
    int getABAppsValue(String pkg, String paramName) throws RemoteException;

    int getDefaultAppsValue() throws RemoteException;

    void setDefaultAppsValue(int paramInt) throws RemoteException;

    void updateShortcutABMap(Map<String, String> paramMap, boolean paramBoolean) throws RemoteException;

    public static abstract class Stub extends Binder implements PermissionCache {
        public static PermissionCache asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iIn = obj.queryLocalInterface("com.valberen.securitypermission.permission.IPermissionCache");
            if (iIn != null && iIn instanceof PermissionCache)
                return (PermissionCache) iIn;
            return new Proxy(obj);
        }

        private static class Proxy implements PermissionCache {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public void setDefaultAppsValue(int defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valberen.securitypermission.permission.IPermissionCache");
                    data.writeInt(defValue);
                    // Code 3 pairs with case 3 in onTransact, which reads exactly one int.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getDefaultAppsValue() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valberen.securitypermission.permission.IPermissionCache");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    // The reply holds the no-exception marker followed by the int, so
                    // readException must run before readInt.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getABAppsValue(String packageName, String abPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valberen.securitypermission.permission.IPermissionCache");
                    // The two strings are written in argument order, and onTransact reads them
                    // back in that order into getABAppsValue, because Java evaluates arguments
                    // left to right.
                    data.writeString(packageName);
                    data.writeString(abPackageName);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateShortcutABMap(Map<String, String> abMap, boolean isClear) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valberen.securitypermission.permission.IPermissionCache");
                    // A null map is sent as size -1 so the receiver can tell it apart from an
                    // empty map, which is sent as size 0 with no pairs.
                    if (abMap == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(abMap.size());
                        // Each entry is written as key then value; the order of entries is the
                        // map's iteration order, which does not matter because the receiver puts
                        // the pairs into a HashMap.
                        abMap.forEach((key, value) -> writeStringPair(data, key, value));
                    }
                    // The boolean travels as an int, 1 for true and 0 for false; the reader treats
                    // any nonzero value as true.
                    data.writeInt(isClear ? 1 : 0);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeStringPair(Parcel parcel, String key, String value) {
                parcel.writeString(key);
                parcel.writeString(value);
            }
        }

        /**
         * Reads one key and then one value, matching writeStringPair's order, and stores them in
         * the map; a repeated key keeps the later value.
         */
        private static void readStringMap(Parcel parcel, Map map, int paramInt) {
            map.put(parcel.readString(), parcel.readString());
        }

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process finds
            // it through queryLocalInterface and skips the Proxy.
            attachInterface(this, "com.valberen.securitypermission.permission.IPermissionCache");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int abAppsValue;
            int defaultAppsValue;
            // Transactions with codes 1 through 16777215 must begin with the matching interface
            // token, or enforceInterface throws before any argument is read.
            if (code >= 1 && code <= 16777215)
                data.enforceInterface("com.valberen.securitypermission.permission.IPermissionCache");
            // This code is answered by writing back the descriptor string, without reaching the
            // switch.
            if (code == 1598968902) {
                reply.writeString("com.valberen.securitypermission.permission.IPermissionCache");
                return true;
            }
            switch (code) {
                case 1:
                    HashMap<String, String> hashMap;
                    // Example: a map with two entries arrives as 2, k1, v1, k2, v2 and then the
                    // flag. A null map arrives as -1, the range below is then empty, and hashMap
                    // stays null.
                    int i = data.readInt();
                    // A negative size marks a null map.
                    if (i < 0) {
                        hashMap = null;
                    } else {
                        hashMap = new HashMap<>();
                    }
                    IntStream.range(0, i).forEach(j -> readStringMap(data, hashMap, j));
                    // The flag is read only after all the pairs, matching the Proxy's write order.
                    updateShortcutABMap(hashMap, (data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                case 2:
                    abAppsValue = getABAppsValue(data.readString(), data.readString());
                    reply.writeNoException();
                    // The no-exception marker is written before the result, which is the order the
                    // Proxy reads them in.
                    reply.writeInt(abAppsValue);
                    return true;
                case 3:
                    setDefaultAppsValue(data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    // Code 4 leaves the switch and is handled by the lines after it, which return
                    // the default value.
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            defaultAppsValue = getDefaultAppsValue();
            reply.writeNoException();
            reply.writeInt(defaultAppsValue);
            return true;
        }
    }
}
