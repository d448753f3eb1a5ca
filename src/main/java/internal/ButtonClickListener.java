/*
 * Sends every tap on the action button to the activity it was built with. It keeps that activity
 * for its whole life and makes no checks of its own.
 */
package internal;

import android.view.View;

import com.jallalin.bootstrap.BootstrapActivity;

/** The action button's listener: every tap asks the activity to install. */
public final class ButtonClickListener implements View.OnClickListener {
    private final BootstrapActivity activity;

    public ButtonClickListener(BootstrapActivity activity) { this.activity = activity; }

    @Override public final void onClick(View view) { activity.requestInstall(); }
}
