/*
 * Client-side binder proxy for the advertising-id service. Each call builds a request headed by
 * the service descriptor through newRequest, sends it with a fixed transaction code through
 * transactAndRead, reads the result from the reply and recycles it.
 */
package ads.identifier.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends InterfaceProxy implements AdvertisingIdInterface
{
    AdvertisingIdProxy( IBinder binder )
    {
        super( binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService" );
    }

    // The argument is ignored; the request always carries true.
    @Override
    public final boolean isLimitAdTrackingEnabled( boolean unused ) throws RemoteException
    {
        Parcel request = newRequest();

        // The single boolean argument follows the interface token written by newRequest.
        ParcelCodec.writeBoolean( request, true );

        // Code 2 selects the tracking-flag call; by the time this returns, transactAndRead has
        // recycled the request and rethrown any exception the service wrote.
        Parcel reply = transactAndRead( 2, request );

        boolean value = ParcelCodec.readBoolean( reply );

        reply.recycle();

        return value;
    }

    @Override
    public final String getId() throws RemoteException
    {
        // Code 1 selects the id call, which sends nothing beyond the interface token.
        Parcel reply = transactAndRead( 1, newRequest() );

        String id = reply.readString();

        // The reply was obtained inside transactAndRead and handed over, so this method owns it
        // and recycles it once read.
        reply.recycle();

        return id;
    }
}
