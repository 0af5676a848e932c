/*
 * Base for service-side binders. The constructor attaches the object under its descriptor so local
 * lookups find it. onTransact lets Binder handle system codes and checks the interface token on
 * call codes. It then passes anything unhandled to onCustomTransact, which subclasses override and
 * which by default reports the transaction as not handled.
 */
package ads.identifier.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface
{
    protected InterfaceStub( String descriptor )
    {
        attachInterface( this, descriptor );
    }

    @Override
    public boolean onTransact( int code, Parcel request, Parcel response, int flags ) throws RemoteException
    {
        boolean handled = false;

        // Codes above the call range are system transactions handled by Binder
        if( code > IBinder.LAST_CALL_TRANSACTION )
        {
            handled = super.onTransact( code, request, response, flags );
        }
        else
        {
            // enforceInterface throws a SecurityException when the caller's token differs from
            // this descriptor, so mismatched requests never reach onCustomTransact.
            request.enforceInterface( getInterfaceDescriptor() );
        }

        // A system code that Binder declined also falls through to onCustomTransact.
        if( !handled )
        {
            return onCustomTransact( code, request, response, flags );
        }
        else
        {
            return true;
        }
    }

    protected boolean onCustomTransact( int code, Parcel request, Parcel response, int flags ) throws RemoteException
    {
        return false;
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }
}
