package ads.identifier.aidl;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends BaseStub implements AdvertisingIdInterface
{
    public static AdvertisingIdInterface asInterface( IBinder binder )
    {
        if( binder == null )
        {
            return null;
        }

        IInterface iface = binder.queryLocalInterface( "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService" );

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
