package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * The advertising id from the platform's advertising-id service, asked over its binder. The first
 * call returns null and asks the service in the background; the delegate hears the answer, which
 * later calls return at once. Where there is no such service the id stays absent.
 */
public class AdvertisingIdClient {
    private static final String TAG = AdvertisingIdClient.class.getSimpleName();
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Volatile because a worker thread writes it and any caller reads it. It stays null after a
     * failure, so the next call asks again.
     */
    private static volatile AdInfo sAdInfo;

    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    public static AdInfo getAdvertisingIdInfo(Context context, final AdvertisingIdUpdateDelegate delegate) {
        // Until an answer is cached, each call binds again, so two early calls can both ask and
        // both notify their delegates.
        if (sAdInfo != null) {
            return sAdInfo;
        }
        // Binding and unbinding use this same application context, which outlives the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                final ServiceConnection self = this;
                if (binder == null) {
                    appContext.unbindService(self);
                    return;
                }
                // onServiceConnected runs on the main thread and binder calls block, so the reads
                // get their own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both reads must succeed before anything is cached; a RemoteException
                            // leaves sAdInfo null and the delegate uncalled.
                            sAdInfo = new AdInfo(readId(binder), readLimitAdTracking(binder));
                            if (delegate != null) {
                                delegate.updateAdvertisingId(sAdInfo);
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "advertising id service failed: " + e.getMessage());
                        } finally {
                            // The service is unbound in every case, whether the reads succeed or
                            // fail.
                            appContext.unbindService(self);
                        }
                    }
                }, TAG).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // When this returns false nothing is bound and no callback comes, so the delegate is
            // never called.
            if (!appContext.bindService(new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), connection, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "no advertising id service on this device");
            }
        } catch (SecurityException e) {
            Log.w(TAG, "advertising id service refused: " + e.getMessage());
        }
        // Null here means the answer is pending, not that there is no id; the answer arrives
        // through the delegate.
        return null;
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            binder.transact(1, data, reply, 0);
            // readException rethrows a failure reported by the service before the reply is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
