/*
 * Service-side base and binder lookup for the advertising-id interface. The constructor registers
 * the stub under the service descriptor. asInterface turns a binder into an
 * AdvertisingIdInterface, using the local object when there is one and a proxy otherwise.
 */
package ads.identifier.aidl;

import android.os.IBinder;
import android.os.IInterface;

import ads.identifier.binder.InterfaceStub;

public abstract class AdvertisingIdStub extends InterfaceStub implements AdvertisingIdInterface
{
    public AdvertisingIdStub()
    {
        super( "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService" );
    }

    public static AdvertisingIdInterface asInterface( IBinder binder )
    {
        if( binder == null )
        {
            // A null binder yields null rather than a proxy.
            return null;
        }

        IInterface iface = binder.queryLocalInterface( "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService" );

        // queryLocalInterface returns the attached object only for a binder living in this
        // process, so in-process callers skip parceling entirely.
        if( iface instanceof AdvertisingIdInterface )
        {
            return (AdvertisingIdInterface)iface;
        }
        else
        {
            return new AdvertisingIdProxy( binder );
        }
    }
}
