// Stand-in for the vendor framework's com.oplus.app.IOplusPermissionRecordController: the binder through which the system reports permission uses.
package com.oplus.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOplusPermissionRecordController extends IInterface {

    void notifyPermissionRecordInfo(String[] packageName, String[] permissionName, long[] time, int[] result);

    abstract class Stub extends Binder implements IOplusPermissionRecordController {
        public Stub() {
            attachInterface(this, "com.oplus.app.IOplusPermissionRecordController");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
