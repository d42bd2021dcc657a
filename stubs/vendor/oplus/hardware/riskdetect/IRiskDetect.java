// Stand-in for the vendor HAL interface vendor.oplus.hardware.riskdetect.IRiskDetect (client side, AIDL form).
package vendor.oplus.hardware.riskdetect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRiskDetect extends IInterface {
    String DESCRIPTOR = "vendor.oplus.hardware.riskdetect.IRiskDetect";

    byte[] dtx_invoke_command(byte[] command) throws RemoteException;

    abstract class Stub extends Binder implements IRiskDetect {
        static final int TRANSACTION_dtx_invoke_command = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRiskDetect asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRiskDetect) {
                return (IRiskDetect) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_dtx_invoke_command) {
                data.enforceInterface(DESCRIPTOR);
                byte[] result = dtx_invoke_command(data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRiskDetect {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public byte[] dtx_invoke_command(byte[] command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(command);
                    remote.transact(TRANSACTION_dtx_invoke_command, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
