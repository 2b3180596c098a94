package android.legacy.compat.app;

/**
 * Данный интерфейс должны реализовывать все {@link android.app.Activity},
 * в которых производится запрос разрешений методом
 * {@link PermissionRequester#requestPermissions(android.app.Activity, String[], int)}.
 */
public interface PermissionResultCallback {
    /**
     * Обрабатывает результат проверки разрешений.
     *
     * @param requestCode  Код запроса
     * @param permissions  Массив запрашиваемых/проверяемых разрешений
     * @param grantResults Результаты проверки
     */
    void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults);
}
