/*
 * A console walk-through rather than an assertion test. It prints the screen state before and
 * after one tap, along with the requests UpdateServer logged, so the download flow can be watched.
 * It borrows BootstrapActivityTest's thread-join helper and, unlike that class, resets no static
 * state first.
 */
package com.jallalin.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import examplecorp.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches the activity under Robolectric, prints the screen, taps the button and prints it again. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapRun {
    private static void print(String when, BootstrapActivity activity) {
        // isShown, unlike the VISIBLE check in BootstrapActivityTest, also needs every ancestor to
        // be visible and the view to be attached.
        System.out.println(when + ": status \"" + activity.statusText.getText() + "\", button \""
                + activity.actionButton.getText() + "\" " + (activity.actionButton.isEnabled() ? "enabled" : "disabled")
                + ", progress bar " + (activity.progressBar.isShown() ? "shown" : "hidden"));
    }

    @Test public void start() throws Exception {
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        print("Started", activity);
        // Granting install permission up front sends the tap straight to the download rather than
        // to the settings page.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The stand-in update server serves the download; its metadata signature is not the release key's.
        try (UpdateServer server = new UpdateServer(new byte[4096], 12, activity.getPackageName())) {
            activity.actionButton.performClick();
            // Joins the download thread and idles the main looper, so the second print sees the
            // final status.
            BootstrapActivityTest.awaitDownload();
            // The requests list is read only after the download thread has been joined, so this
            // run adds no more entries while it is printed.
            server.requests.forEach(request -> System.out.println("Stand-in served: " + request));
        }
        print("After the tap", activity);
    }
}
