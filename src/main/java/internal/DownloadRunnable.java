/*
 * Runs the update check off the main thread. If anything throws, it clears the shared
 * download-running flag and posts the failure status; on success this class touches neither.
 */
package internal;

import android.content.Context;

import com.jallalin.bootstrap.BootstrapActivity;

import pl.jallalin.launcher.R;

/** The download thread's body: checks for the update and, on any failure, ends the run as "download failed". */
public final class DownloadRunnable implements Runnable {
    private final Context context;

    public DownloadRunnable(Context context) { this.context = context; }

    @Override public final void run() {
        try {
            BootstrapActivity.checkForUpdate(context);
        } catch (Exception failure) {
            // The flag is cleared before the failure is posted. By the time the failed status
            // reaches the screen, no download is still marked as running.
            BootstrapActivity.downloadRunning.set(false);
            BootstrapActivity.postProgress(R.string.download_failed, 0);
        }
    }
}
