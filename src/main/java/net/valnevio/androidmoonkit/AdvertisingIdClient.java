/*
 * Binds to Play services' advertising-ID service, waits for its binder on a one-slot queue, then
 * runs two raw Binder transactions on the calling thread. The first reply is read as the ID
 * string; the second is read as an int and turned into the limit-tracking flag. The connection
 * callback only hands the binder over. The transactions and the unbind all happen in
 * getAdvertisingIdInfo, which must run off the main thread because it blocks on that queue.
 */
package net.valnevio.androidmoonkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID and the limit-ad-tracking flag from Play services' advertising-ID
 * service. The call blocks while it binds, so it refuses the main thread.
 */
public class AdvertisingIdClient {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Connection callbacks arrive on the main looper, so a poll blocking here would wait for a
        // callback that could not run until the poll gave up.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // With capacity one, a second onServiceConnected offer is dropped by offer instead of
        // blocking the callback thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        try {
            // Waits at most 10 seconds. A null result means no binder arrived and becomes an
            // IOException, and the unbind below still runs.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            Parcel idReply = Parcel.obtain();
            Parcel flagReply = Parcel.obtain();
            try {
                call(binder, 1, idReply);
                call(binder, 2, flagReply);
                return new AdInfo(idReply.readString(), flagReply.readInt() != 0);
            } finally {
                flagReply.recycle();
                idReply.recycle();
            }
        } finally {
            // Runs after success, timeout or a failed transaction alike, so the binding is
            // released on each path once bindService returned true.
            context.unbindService(connection);
        }
    }

    private static void call(IBinder binder, int code, Parcel reply) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply. Otherwise it moves past the
            // reply header, so the caller's readString or readInt reads the payload.
            reply.readException();
        } finally {
            data.recycle();
        }
    }
}
