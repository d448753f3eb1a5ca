/*
 * Carries one status string resource and one percentage onto the main thread. It stores them in
 * the activity's static fields, so they outlive any single activity object, then refreshes the
 * screen.
 */
package internal;

import com.jallalin.bootstrap.BootstrapActivity;

/** Posted on the main handler: records a status and percentage and shows them on the activity in front, if any. */
public final class ProgressRunnable implements Runnable {
    private final int resource;
    private final int percent;

    public ProgressRunnable(int resource, int percent) {
        this.resource = resource;
        this.percent = percent;
    }

    @Override public final void run() {
        BootstrapActivity.statusResId = resource;
        BootstrapActivity.progressPercent = percent;
        // activityRef is weak, so a destroyed activity may already be gone. The values stay stored
        // for whichever instance refreshes next.
        BootstrapActivity activity = BootstrapActivity.activityRef.get();
        if (activity != null) activity.updateUi();
    }
}
