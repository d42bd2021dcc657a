// Stand-in for the vendor framework's com.oplus.lockscreen.IOplusLockScreenCallback: asks the app to show its intercept dialog for a package.
package com.oplus.lockscreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOplusLockScreenCallback extends IInterface {

    void showDialogForIntercpet(String packageName);

    abstract class Stub extends Binder implements IOplusLockScreenCallback {
        public Stub() {
            attachInterface(this, "com.oplus.lockscreen.IOplusLockScreenCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
