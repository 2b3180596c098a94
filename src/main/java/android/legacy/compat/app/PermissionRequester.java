package android.legacy.compat.app;

import android.app.Activity;
import android.legacy.compat.content.PermissionChecker;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Static helper; it extends PermissionChecker, so checkPermission can also be called through this
 * class.
 */
public final class PermissionRequester extends PermissionChecker {
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Запрашивает разрешение
     *
     * @param activity     Активность, запрашивающая у пользователя разрешение
     * @param permissions  Массив запрашиваемых разрешений
     * @param requestCode  Код запроса
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode){
        // From SDK 23 the system asks the user and delivers the result to the activity's own
        // onRequestPermissionsResult. Earlier versions only post a check, so the result always
        // arrives after this method returns.
        if (SDK_VERSION >= 23){
            activity.requestPermissions(permissions, requestCode);
        } else {
            // До SDK Level 23 разрешения только проверяются в главном потоке, а результат передаётся активности
            new Handler(Looper.getMainLooper()).post(new PermissionCheckRunnable(permissions, activity, requestCode));
        }
    }
}
