/*
 * Checks that AdvertisingIdStub.asInterface wraps a binder that has no local interface in
 * AdvertisingIdProxy, and that the proxy's id and flag calls go through onTransact.
 */
package ads.identifier.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdStubTest {

    /** The ad service's binder as another process gives it: no local interface, answers by code. */
    static class RemoteService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface fails the transaction unless the proxy wrote this descriptor first,
            // so the test also checks the interface token.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            reply.writeNoException();
            // Code 1 answers with the id; any other code echoes back the int it received.
            if (code == 1) {
                reply.writeString("ad-id-42");
            } else {
                // Answers the flag it was sent.
                reply.writeInt(data.readInt());
            }
            return true;
        }
    }

    @Test
    public void proxyReadsTheIdAndTheFlagOverTheBinder() throws Exception {
        // A plain Binder has no attached interface, so queryLocalInterface gives null and
        // asInterface has to build a proxy.
        AdvertisingIdInterface client = AdvertisingIdStub.asInterface(new RemoteService());
        assertTrue(client instanceof AdvertisingIdProxy);
        assertEquals("ad-id-42", client.getId());
        assertTrue(client.isLimitAdTrackingEnabled(false));
    }
}
