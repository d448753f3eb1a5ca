/*
 * Marks the session parameters' package source as a store. Like the API 31 helper, it must be
 * called only on new enough devices.
 */
package internal;

import android.content.pm.PackageInstaller;

/** API 33 setting, in its own class so older devices never load it: the release comes from the launcher store. */
public final class InstallSessionApi33Helper {
    public static void apply(PackageInstaller.SessionParams params) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE);
    }
}
