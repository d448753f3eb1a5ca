package com.jallalin.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches the activity under Robolectric, prints the screen, taps the button and prints it again. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapRun {
    static void print(String when, BootstrapActivity activity) {
        System.out.println(when + ": status \"" + activity.statusText.getText() + "\", button \""
                + activity.actionButton.getText() + "\" " + (activity.actionButton.isEnabled() ? "enabled" : "disabled")
                + ", progress bar " + (activity.progressBar.isShown() ? "shown" : "hidden"));
    }

    @Test public void start() throws Exception {
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        print("Started", activity);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.actionButton.performClick();
        BootstrapActivityTest.awaitDownload();
        print("After the tap", activity);
    }
}
