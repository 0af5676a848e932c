package ads.identifier.aidl;

import android.os.Parcel;

// Booleans travel as AIDL writes them: an int, 1 for true and 0 for false.
final class ParcelCodec
{
    static void writeBoolean( Parcel parcel, boolean value )
    {
        parcel.writeInt( value ? 1 : 0 );
    }

    static boolean readBoolean( Parcel parcel )
    {
        return parcel.readInt() != 0;
    }
}
