package android.legacy.compat.app;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Класс предназначен для проверки разрешений и вызова обработчика результатов проверки.
 * Используется на устройствах, функционирующих под управлением версии Android менее, чем 23.
 */
final class PermissionCheckRunnable implements Runnable {
    /**
     * Массив проверяемых разрешений
     */
    private String[] permissions;

    /**
     * Код запроса
     */
    private int requestCode;

    /**
     * Активити, в которой проверяется право на использование разрешения
     */
    private Activity activity;

    /**
     * Конструктор
     *
     * @param permissions Массив проверяемых разрешений
     * @param activity    Активити, в которой проверяется право на использование разрешения
     * @param requestCode Код запроса
     */
    PermissionCheckRunnable(final String[] permissions, final Activity activity, final int requestCode) {
        // The array is kept by reference. Changes the caller makes before the posted run are
        // therefore seen by the check.
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Метод проверяет разрешения и передаёт результат проверки активити
     */
    @Override
    public final void run() {
        // The activity must implement PermissionResultCallback, or the cast below throws
        // ClassCastException on the main thread. An empty permissions array still triggers the
        // callback, with empty results.
        int[] grantResults = new int[permissions.length];
        PackageManager pm = activity.getPackageManager();
        final String packageName = activity.getPackageName();

        // grantResults[i] belongs to permissions[i]. Each value is
        // PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this package.
        for (int i = 0, size = permissions.length; i < size; i++) {
            grantResults[i] = pm.checkPermission(
                    permissions[i],
                    packageName);
        }

        ((PermissionResultCallback) activity).onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );
    }
}
