// Stand-in for Play services' advertising-ID service, the one AdvertisingIdClient binds to: a
// Binder that answers an ID made once and the limit-ad-tracking flag. Whatever runs the app under
// Robolectric registers it for that bind, as a device's Play services would be there.
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {

    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id = UUID.randomUUID().toString();
    // This device lets ads be tracked.
    private final boolean limitAdTracking = false;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:
                reply.writeNoException();
                reply.writeString(id);
                return true;
            case 2:
                reply.writeNoException();
                reply.writeInt(limitAdTracking ? 1 : 0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
