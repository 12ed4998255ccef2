/*
 * Checks whether the camera permission is held and asks the system for it when it is not, telling
 * the caller whether the camera may be used right away.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraPermission {

    /**
     * A false result means a request was started; its answer arrives later through the activity's
     * permission callback under requestCode.
     */
    public static boolean checkAndRequestPermissions(Activity activity, int requestCode) {
        String neededPermissions[] = permissionNeeded(activity, new String[]{Manifest.permission.CAMERA});
        if (neededPermissions.length > 0) {
            ActivityCompat.requestPermissions(activity, neededPermissions, requestCode);
            return false; // request
        }
        return true; // already granted
    }

    /**
     * Keeps only the listed permissions not yet granted, in their given order; an empty array
     * means all of them are already held.
     */
    private static String[] permissionNeeded(Activity activity, String[] permissions) {
        List<String> neededPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(permission);
            }
        }
        return neededPermissions.toArray(new String[0]);
    }
}
