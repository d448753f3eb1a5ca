/*
 * Drives the bootstrap activity under Robolectric through its screens: the start state, the
 * unknown-sources permission detour, install results arriving by broadcast, and a held
 * confirmation intent. Downloads run on a real background thread against UpdateServer on loopback,
 * so the tests join that thread and drain the main looper before reading the screen. The
 * activity's static fields are shared by all instances and tests, so every test resets them first.
 * The remaining tests call downloadApk, decodeHexDigest and Ed25519Verifier directly.
 */
package com.jallalin.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crypto.Ed25519Verifier;

import examplecorp.UpdateServer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {
    private ActivityController<BootstrapActivity> controller;
    private BootstrapActivity activity;

    /**
     * Static state from the previous test would otherwise leak a running flag, a held confirmation
     * or an old status into the new activity. It is reset before the activity is built, because
     * setup already runs create and resume.
     */
    @Before public void start() {
        BootstrapActivity.downloadRunning.set(false);
        BootstrapActivity.activityRef = new WeakReference<>(null);
        BootstrapActivity.pendingUserAction = null;
        BootstrapActivity.statusResId = 0;
        BootstrapActivity.progressPercent = 0;
        controller = Robolectric.buildActivity(BootstrapActivity.class).setup();
        activity = controller.get();
    }

    /** Joins the download thread, if one runs, then runs what it posted. */
    static void awaitDownload() throws InterruptedException {
        // Every live thread is scanned for the download thread's name. Each match is joined for at
        // most 60 seconds, and with no match nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("examplecorp-launcher-download")) thread.join(60000);
        // The download thread reports through the main handler, so its ProgressRunnables run, and
        // the screen changes, only once Robolectric's main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The progress bar counts as shown only when its own visibility is VISIBLE, whatever its
     * parents' visibility.
     */
    private void assertScreen(String status, String button, boolean enabled, boolean progress) {
        assertEquals(status, activity.statusText.getText().toString());
        assertEquals(button, activity.actionButton.getText().toString());
        assertEquals(enabled, activity.actionButton.isEnabled());
        assertEquals(progress, activity.progressBar.getVisibility() == View.VISIBLE);
    }

    /**
     * The intent names the receiver class explicitly, so it reaches InstallResultReceiver whatever
     * its action, which lets the receiver's action check be tested; the confirm intent may be
     * null. Idling delivers the broadcast before the caller asserts.
     */
    private void sendInstallResult(String action, int status, Intent confirm) {
        activity.sendBroadcast(new Intent(activity, BootstrapActivity.InstallResultReceiver.class).setAction(action)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startScreenIsReady() {
        // The content view's first child is the layout, and that layout's first child is the
        // title.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Launcher Bootstrap", ((TextView) root.getChildAt(0)).getText().toString());
        assertScreen("Ready to download the launcher.", "Download", true, false);
    }

    @Test public void tapWithoutPermissionAsksForItThenDownloads() throws Exception {
        // With installs from this app not allowed, a tap must open the system settings page for
        // this package instead of downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen("Allow this app to install the launcher, then come back.", "Allow install", true, false);
        // Takes the first intent the activity started since setup, which here is the settings
        // request from the tap.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:pl.jallalin.launcher", settings.getDataString());

        // Permission is granted before the settings result comes back. The result alone, with no
        // second tap, then starts the download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The stand-in keeps the download on loopback; only the download thread posts "download failed".
        try (UpdateServer server = new UpdateServer(new byte[1000], 12, "pl.jallalin.launcher")) {
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            awaitDownload();
        }
        assertEquals("Download failed.", activity.statusText.getText().toString());
    }

    /**
     * Three broadcasts in order: a failure shows Retry; a success under another action is ignored,
     * so the failure screen stays; a success under the expected action shows the installed state
     * with the button disabled.
     */
    @Test public void installResultsReachTheScreen() {
        sendInstallResult("com.jallalin.bootstrap.INSTALL_RESULT", PackageInstaller.STATUS_FAILURE, null);
        assertScreen("Install failed.", "Retry", true, false);
        sendInstallResult("other.ACTION", PackageInstaller.STATUS_SUCCESS, null);
        assertScreen("Install failed.", "Retry", true, false);
        sendInstallResult("com.jallalin.bootstrap.INSTALL_RESULT", PackageInstaller.STATUS_SUCCESS, null);
        assertScreen("The launcher is installed.", "Download", false, false);
    }

    @Test public void confirmationIsStartedInFrontOrHeldUntilResume() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result carries the system's confirmation intent. While the
        // activity is resumed, that intent is started at once.
        sendInstallResult("com.jallalin.bootstrap.INSTALL_RESULT", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm, shadowOf(activity).getNextStartedActivity());

        // While paused, the activity must not start the confirmation; it parks it in the static
        // pendingUserAction instead.
        controller.pause();
        sendInstallResult("com.jallalin.bootstrap.INSTALL_RESULT", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(confirm, BootstrapActivity.pendingUserAction);
        // Resuming starts the parked intent and clears the field.
        controller.resume();
        assertEquals(confirm, shadowOf(activity).getNextStartedActivity());
        assertNull(BootstrapActivity.pendingUserAction);
    }

    /**
     * Two quick taps must cause only one fetch. The metadata signature comes from a key
     * UpdateServer generated, not the release key, so verification fails before any APK is
     * requested.
     */
    @Test public void tapFetchesTheMetadataAndRefusesTheStandInSignature() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        try (UpdateServer server = new UpdateServer(new byte[1000], 12, "pl.jallalin.launcher")) {
            activity.actionButton.performClick();
            activity.actionButton.performClick();
            awaitDownload();
            // Exactly one logged request, for the metadata: the second tap started no fetch, and
            // the refused signature stopped the APK download.
            assertEquals(List.of("api.examplecorp.example/apik/v1/launcher-version.php?platform=android -> 200 OK"),
                    server.requests);
        }
        // After the failure, Retry is enabled and the progress bar is hidden again.
        assertScreen("Download failed.", "Retry", true, false);
    }

    /**
     * Calls downloadApk directly with a real installer session, using 200000 bytes from Random(1)
     * and their SHA-256 as the expected hash.
     */
    @Test public void downloadApkChecksSizeAndHash() throws Exception {
        byte[] apk = new byte[200000];
        new Random(1).nextBytes(apk);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(apk);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (UpdateServer server = new UpdateServer(apk, 12, "pl.jallalin.launcher");
             PackageInstaller.Session session = installer.openSession(id)) {
            BootstrapActivity.downloadApk(server.apkUrl, apk.length, hash, session);
            // A correct size and hash stream the whole body and post 100 percent. Idling runs that
            // post so progressPercent can be read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(100, BootstrapActivity.progressPercent);
            // Against the same 200000-byte body, a wrong hash must fail, as must a size one byte
            // short (199999) and one byte over (200001).
            assertThrows(IOException.class, () -> BootstrapActivity.downloadApk(server.apkUrl, apk.length, new byte[32], session));
            assertThrows(IOException.class, () -> BootstrapActivity.downloadApk(server.apkUrl, apk.length - 1, hash, session));
            assertThrows(IOException.class, () -> BootstrapActivity.downloadApk(server.apkUrl, apk.length + 1, hash, session));
        }
    }

    /**
     * Checks the RFC 8032 key and signature the test names over an empty message, so length is 0.
     * Flipping the low bit of byte 10 must make the same check fail.
     */
    @Test public void ed25519VerifiesTheRfc8032VectorOnly() throws IOException {
        byte[] key = BootstrapActivity.decodeHexDigest("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", 32);
        byte[] signature = BootstrapActivity.decodeHexDigest("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065"
                + "224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b", 64);
        assertTrue(Ed25519Verifier.verify(signature, key, new byte[0], 0));
        signature[10] ^= 1;
        assertFalse(Ed25519Verifier.verify(signature, key, new byte[0], 0));
    }

    @Test public void decodeHexDigestTakesExactHexOnly() throws IOException {
        // Two hex characters make one byte, so "0aff" gives 0x0a then 0xff. Null, six characters
        // for two bytes, and the non-hex 'g' each throw IOException rather than returning null or
        // a partial array.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, BootstrapActivity.decodeHexDigest("0aff", 2));
        assertThrows(IOException.class, () -> BootstrapActivity.decodeHexDigest(null, 2));
        assertThrows(IOException.class, () -> BootstrapActivity.decodeHexDigest("0aff00", 2));
        assertThrows(IOException.class, () -> BootstrapActivity.decodeHexDigest("0agf", 2));
    }
}
