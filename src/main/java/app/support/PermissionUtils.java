package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static String[] getDeniedPermissions(final Context context, final String[] permissions) {
        final List<String> deniedPermissions = new ArrayList<String>();
        for (final String permission : permissions) {
            final int permissionCheckResult = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    public static boolean shouldShowRationale(final Activity activity, final String[] permissions) {
        for (final String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

}
