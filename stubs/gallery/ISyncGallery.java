// Stand-in for the Gallery app's sync service interface (com.oplus.gallery3d SyncGallery3dService), client side in AIDL form.
package gallery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISyncGallery extends IInterface {
    String DESCRIPTOR = "gallery.ISyncGallery";

    /** Moves the files to the Gallery recycle bin; returns the paths moved. */
    List<String> moveToRecycleBin(List<String> files, String callerPackage) throws RemoteException;

    abstract class Stub extends Binder implements ISyncGallery {
        static final int TRANSACTION_moveToRecycleBin = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncGallery asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISyncGallery) {
                return (ISyncGallery) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_moveToRecycleBin) {
                data.enforceInterface(DESCRIPTOR);
                List<String> result = moveToRecycleBin(data.createStringArrayList(), data.readString());
                reply.writeNoException();
                reply.writeStringList(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISyncGallery {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<String> moveToRecycleBin(List<String> files, String callerPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(files);
                    data.writeString(callerPackage);
                    remote.transact(TRANSACTION_moveToRecycleBin, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
