/*
 * Downloads an image over HTTP and decodes it to a bitmap in one blocking call, so it has to run
 * off the main thread.
 */
package by.renvitro.hdrezkb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {

    /**
     * A non-200 response or any I/O error is rethrown unchecked through sneakyThrow, so callers
     * get an IOException without a throws clause; a body BitmapFactory cannot decode returns null
     * instead.
     */
    public static Bitmap download(String urlString) {
        int response = -1;
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);

            response = urlConnection.getResponseCode();
            CrashLogger.log(response);

            if (response != HttpURLConnection.HTTP_OK)
                throw new IOException("Response code invalid:" + response);

            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four and drops alpha, halving the
            // memory of the decoded image.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // Runs on both the success and the failure path, so the connection is released either
            // way.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return bitmap;
    }

    // Rethrows a checked exception without declaring it in the method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
