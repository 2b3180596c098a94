/*
 * Reports whether the current process, identified by its own pid and uid, holds the named
 * permission according to the given context.
 */
package android.legacy.compat.content;

import android.content.Context;

/**
 * Проверка разрешений для текущего процесса
 */
public class PermissionChecker {
    public static int checkPermission(final Context context, final String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
