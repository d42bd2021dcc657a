/*
 * Lets clients register binder listeners and broadcasts an integer change code to all of them.
 * Binder calls go to a handler whose looper runs on a thread started in onCreate, so onCreate must
 * run before any binder call. register, unregister and sendChange run on the caller's thread under
 * a lock on the callback map. The listener calls themselves happen later on the handler thread, so
 * notifyPermissionChanged returns without waiting for them.
 */
package com.valberen.securitypermission.permission;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

public class PermissionCallbackService extends Service {
    /**
     * Keyed by the listener's binder, so registering the same remote object twice keeps a single
     * entry.
     */
    private ArrayMap<IBinder, OnSecurityPermissionChangeListener> callbacks = new ArrayMap<>();
    private CallbackHandler handler;

    private class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (msg.what == 400) {
                dispatchChange(msg.arg1);
            }
        }

        private void dispatchChange(int type) {
            synchronized (PermissionCallbackService.this.callbacks) {
                for (IBinder key : PermissionCallbackService.this.callbacks.keySet()) {
                    OnSecurityPermissionChangeListener callback = PermissionCallbackService.this.callbacks.get(key);
                    try {
                        // A listener that throws RemoteException is logged and skipped; it stays
                        // registered and the loop goes on to the rest.
                        callback.onSecurityPermissionChanged(type);
                    } catch (RemoteException e) {
                        Log.e("CallbackService", "handleOnPermissionChanged exception: " + e);
                    }
                }
            }
        }

        public void register(OnSecurityPermissionChangeListener listener) {
            synchronized (PermissionCallbackService.this.callbacks) {
                IBinder binder = listener.asBinder();
                unregister(listener);
                PermissionCallbackService.this.callbacks.put(binder, listener);
            }
        }

        public void unregister(OnSecurityPermissionChangeListener listener) {
            synchronized (PermissionCallbackService.this.callbacks) {
                PermissionCallbackService.this.callbacks.remove(listener.asBinder());
            }
        }

        public void sendChange(int type) {
            synchronized (PermissionCallbackService.this.callbacks) {
                // With no listener registered the change is dropped, not queued, so a listener
                // that registers afterwards never hears about it.
                if (PermissionCallbackService.this.callbacks.size() > 0) {
                    Message msg = obtainMessage(400, type, 0);
                    msg.sendToTarget();
                }
            }
        }
    }

    private class CallbackBinder extends PermissionCallbackManager.Stub {
        CallbackBinder() {
        }

        public void registerListener(OnSecurityPermissionChangeListener callback) {
            PermissionCallbackService.this.handler.register(callback);
        }

        public void unregisterListener(OnSecurityPermissionChangeListener callback) {
            PermissionCallbackService.this.handler.unregister(callback);
        }

        public void notifyPermissionChanged(int type) {
            PermissionCallbackService.this.handler.sendChange(type);
        }
    }

    public IBinder onBind(Intent intent) {
        return new CallbackBinder();
    }

    public void onCreate() {
        HandlerThread thread = new HandlerThread("permission_callback");
        thread.start();
        this.handler = new CallbackHandler(thread.getLooper());
    }
}
