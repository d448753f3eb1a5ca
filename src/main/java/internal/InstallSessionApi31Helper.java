/*
 * Sets one flag on session parameters before the session is created. Calling it below API 31 would
 * fail, so callers must gate it.
 */
package internal;

import android.content.pm.PackageInstaller;

/** API 31 setting, in its own class so older devices never load it: the self-update needs no user action. */
public final class InstallSessionApi31Helper {
    public static void apply(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
