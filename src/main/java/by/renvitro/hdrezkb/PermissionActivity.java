/*
 * Base activity that requests permission to write external storage and runs the supplied callback
 * only when the first result comes back granted; a denial calls nothing.
 */
package by.renvitro.hdrezkb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

abstract class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private PermissionCallback callback;

    /**
     * Only one callback is kept, so a second request before the answer arrives replaces the first.
     */
    public void requestStoragePermission(PermissionCallback callback) {
        this.callback = callback;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 555);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array, as delivered when the request is interrupted, counts as not
        // granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            callback.onPermissionGranted();
    }

    interface PermissionCallback {
        void onPermissionGranted();
    }
}
