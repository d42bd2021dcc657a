/*
 * Keeps a bound service running that hands each binding client a bare Binder with no methods of
 * its own. The lifecycle callbacks only log, except unbinding, which also calls stopSelf so the
 * service can end once its clients are gone.
 */
package com.oplus.channel.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.oplus.channel.client.utils.LogUtil;

/**
 * this class is client alive service
 *
 */
public final class PullAliveService extends Service {

    public static final String TAG = "PullAliveService";

    public static final Companion Companion = new Companion();

    /**
     * companion
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * when service bind
     *
     * @param intent bind intent
     * @return binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        // A new, empty Binder is returned on every bind, so clients get a live connection but no
        // interface to call.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind");
        //关闭自己
        stopSelf();
        // The default return is false, so Android will not call onRebind when a client binds
        // again.
        return super.onUnbind(intent);
    }
}
