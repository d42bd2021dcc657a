/*
 * Defines a Binder IPC contract for reading and changing integer configuration values keyed by
 * package name. On the service side, Stub decodes each incoming transaction from its Parcel and
 * dispatches it to the concrete implementation. On the client side, Proxy writes the interface
 * token and arguments, sends the transaction and reads back any remote exception and results. Both
 * sides must agree on the transaction codes and on the order in which values are written and read.
 * Default is a no-op implementation with no binder.
 */
package com.oplus.lockscreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IInterceptWindow extends IInterface {
  String DESCRIPTOR = "com.oplus.lockscreen.IInterceptWindow";

  void changePackageState(String pkg, int config) throws RemoteException;
  void colseAllPackageState(String pkg, int config) throws RemoteException;
  void getPackageConfigList(List<String> pkgList, List<String> configList) throws RemoteException;

  public static abstract class Stub extends Binder implements IInterceptWindow {

    /**
     * These codes are shared by onTransact and Proxy; the literal 3 in Proxy.colseAllPackageState
     * must stay equal to TRANSACTION_colseAllPackageState.
     */
    static final int TRANSACTION_changePackageState = 1;
    static final int TRANSACTION_getPackageConfigList = 2;
    static final int TRANSACTION_colseAllPackageState = 3;

    public Stub() {
      this.attachInterface(this, "com.oplus.lockscreen.IInterceptWindow");
    }

    /**
     * Returns null for a null binder. When the binder belongs to this process, the local object is
     * returned directly, so calls skip parcel marshalling. Otherwise the binder is wrapped in a
     * Proxy.
     */
    public static IInterceptWindow asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface localIn = binder.queryLocalInterface(DESCRIPTOR);
        if (localIn != null && localIn instanceof IInterceptWindow) {
          return (IInterceptWindow) localIn;
        } else {
          return new Stub.Proxy(binder);
        }
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The descriptor token is checked only for user transaction codes, so system codes such as
      // INTERFACE_TRANSACTION are answered without one.
      if (code >= 1 && code <= 16777215) {
        data.enforceInterface(DESCRIPTOR);
      }

      switch (code) {
        // Answers a descriptor query with this interface's name.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_changePackageState:
          String arg0 = data.readString();
          int arg1 = data.readInt();
          this.changePackageState(arg0, arg1);
          reply.writeNoException();
          return true;
        case TRANSACTION_getPackageConfigList:
          // The implementation fills two fresh lists, which are written package list first and
          // config list second; Proxy reads them back in that order.
          List<String> arg2 = new ArrayList<>();
          List<String> arg3 = new ArrayList<>();
          this.getPackageConfigList(arg2, arg3);
          reply.writeNoException();
          reply.writeStringList(arg2);
          reply.writeStringList(arg3);
          return true;
              case TRANSACTION_colseAllPackageState:
                  String arg4 = data.readString();
                  int arg5 = data.readInt();
                  this.colseAllPackageState(arg4, arg5);
                  reply.writeNoException();
                  return true;
        }
      // Unrecognised codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IInterceptWindow {

      /**
       * The remote binder that every call is sent through.
       */
      private IBinder mRemote;

      Proxy(IBinder binder) {
        this.mRemote = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return "com.oplus.lockscreen.IInterceptWindow";
      }

      @Override
      public void changePackageState(String pkg, int config) throws RemoteException {
        // Parcels are recycled in the finally block, so they are returned to the pool even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.oplus.lockscreen.IInterceptWindow");
          data.writeString(pkg);
          data.writeInt(config);
          mRemote.transact(TRANSACTION_changePackageState, data, reply, 0);
          // Rethrows any exception the remote side recorded in place of writeNoException.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void getPackageConfigList(List<String> pkgList, List<String> configList) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.oplus.lockscreen.IInterceptWindow");
          mRemote.transact(TRANSACTION_getPackageConfigList, data, reply, 0);
          reply.readException();
          // The results are appended to the caller's lists in the same order onTransact wrote
          // them; swapping these two reads would swap the lists.
          reply.readStringList(pkgList);
          reply.readStringList(configList);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

          @Override
          public void colseAllPackageState(String pkg, int state) throws RemoteException {
              Parcel data = Parcel.obtain();
              Parcel reply = Parcel.obtain();
              try {
                  data.writeInterfaceToken("com.oplus.lockscreen.IInterceptWindow");
                  data.writeString(pkg);
                  data.writeInt(state);
                  this.mRemote.transact(3, data, reply, 0);
                  reply.readException();
              } finally {
                  reply.recycle();
                  data.recycle();
              }
          }
      }
  }

  /**
   * Every method does nothing, and asBinder returns null because there is no remote object.
   */
  public static class Default implements IInterceptWindow {

    public Default() {
    }

    @Override
    public void changePackageState(String pkg, int config) {
    }

    @Override
    public void colseAllPackageState(String pkg, int state) {
    }

    @Override
    public void getPackageConfigList(List<String> pkgList, List<String> configList) {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
