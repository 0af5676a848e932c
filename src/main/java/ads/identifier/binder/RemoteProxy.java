/*
 * Base class for client proxies in the binder package, working like InterfaceProxy. It stores the
 * remote binder and descriptor, and newRequest starts a parcel with the interface token.
 * transactAndRead makes a synchronous call, rethrows remote exceptions and recycles the request on
 * every exit. It returns a reply the caller must recycle.
 */
package ads.identifier.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface
{
    private final IBinder binder;
    private final String  descriptor;

    protected RemoteProxy( IBinder binder, String descriptor )
    {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newRequest()
    {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken( descriptor );
        return request;
    }

    protected final Parcel transactAndRead( int transactionCode, Parcel request ) throws RemoteException
    {
        Parcel reply = Parcel.obtain();

        try
        {
            binder.transact( transactionCode, request, reply, 0 );
            // Consumes the reply's exception header, rethrowing whatever the service wrote, and
            // leaves the read position at the result data.
            reply.readException();
        }
        catch( RuntimeException ex )
        {
            reply.recycle();
            throw ex;
        }
        finally
        {
            request.recycle();
        }

        return reply;
    }

    @Override
    public IBinder asBinder()
    {
        return binder;
    }
}
