/*
 * Declares the advertising-id service's two remote calls: fetching the id string and querying the
 * limit-ad-tracking flag.
 */
package ads.identifier.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface
{
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled( boolean flag ) throws RemoteException;
}
