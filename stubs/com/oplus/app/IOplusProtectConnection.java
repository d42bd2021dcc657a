// Stand-in for the vendor framework's com.oplus.app.IOplusProtectConnection: callback of a process-protection request.
package com.oplus.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOplusProtectConnection extends IInterface {

    void onSuccess();

    void onError(int errorCode);

    void onTimeout();

    abstract class Stub extends Binder implements IOplusProtectConnection {
        public Stub() {
            attachInterface(this, "com.oplus.app.IOplusProtectConnection");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
