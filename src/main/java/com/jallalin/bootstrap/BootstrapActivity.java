/*
 * Fetches release metadata for the launcher over HTTPS, checks an Ed25519 signature over its
 * SHA-256 hash and its fields, then streams the named APK into a PackageInstaller session and
 * commits it only after the size and hash match. The activity builds its UI in code, handles the
 * unknown-sources permission and starts one background DownloadRunnable thread through
 * requestInstall. Static fields (handler, running flag, activity reference, pending intent, status
 * and percent) are shared by the background work, InstallResultReceiver and whichever activity
 * instance is resumed. The receiver ends a run by clearing downloadRunning, or passes the system
 * confirmation intent to the resumed activity or stores it for onResume.
 */
package com.jallalin.bootstrap;

import internal.ButtonClickListener;
import internal.DownloadRunnable;
import internal.InstallSessionApi31Helper;
import internal.InstallSessionApi33Helper;
import internal.ProgressRunnable;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import crypto.Ed25519Verifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import pl.jallalin.launcher.R;

public final class BootstrapActivity extends Activity {
    /**
     * Metadata endpoint; its body may be at most MAX_METADATA_SIZE bytes, and its signature comes
     * in the METADATA_SIGNATURE_HEADER response header.
     */
    private static final String LAUNCHER_URL =
            "https://api.examplecorp.example/apik/v1/launcher-version.php?platform=android";
    /**
     * 64 hex characters, decoded by decodeHexDigest into a 32-byte Ed25519 public key on every
     * check.
     */
    private static final String LAUNCHER_PUBLIC_KEY =
            "11f1ef17da4733bd0e1e42107945e535ccba897e958e6e1cccaae9c549396df4";
    /**
     * Set on the result broadcast and checked again by InstallResultReceiver, which ignores any
     * other action.
     */
    private static final String INSTALL_ACTION = "com.jallalin.bootstrap.INSTALL_RESULT";
    private static final int PERMISSION_REQUEST = 1;
    private static final String METADATA_SIGNATURE_HEADER = "X-Manifest-Signature";
    /**
     * 65536 bytes, which is 64 KiB.
     */
    private static final int MAX_METADATA_SIZE = 65536;
    /**
     * 536870912 bytes, which is 512 MiB; the signed size must be within it, and downloadApk holds
     * the stream to that signed size.
     */
    private static final long MAX_APK_SIZE = 536870912L;

    /**
     * postProgress goes through this main-looper handler, so UI updates requested from the
     * download thread run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Claimed through compareAndSet in requestInstall so at most one download thread runs; cleared
     * by the receiver or when the confirmation screen cannot be started.
     */
    public static final AtomicBoolean downloadRunning = new AtomicBoolean();
    /**
     * Cleared in onPause only while it still points to the pausing instance, so an older instance
     * pausing late does not drop a newer one.
     */
    public static WeakReference<BootstrapActivity> activityRef = new WeakReference<>(null);
    /**
     * Holds the confirmation intent when the install broadcast arrives while no activity is
     * resumed; onResume launches it.
     */
    public static Intent pendingUserAction;

    /**
     * Zero means no status yet, which updateUi shows as ready.
     */
    public static int statusResId;
    public static int progressPercent;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button actionButton;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24dp converted to pixels: density 2.0 gives 48px at the sides and bottom and 96px at the
        // top.
        int pad = Math.round(24f * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad * 2, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24f);
        root.addView(title);
        statusText = new TextView(this);
        root.addView(statusText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar);
        actionButton = new Button(this);
        actionButton.setOnClickListener(new ButtonClickListener(this));
        root.addView(actionButton);
        setContentView(root);
    }

    @Override public final void onResume() {
        super.onResume();
        activityRef = new WeakReference<>(this);
        if (pendingUserAction != null) {
            // Copied and cleared before launching, so a later resume cannot start the same intent
            // a second time.
            Intent action = pendingUserAction;
            pendingUserAction = null;
            try { startActivity(action); }
            catch (ActivityNotFoundException | SecurityException ignored) { downloadRunning.set(false); postProgress(R.string.install_failed, 0); }
        }
        // After the user grants the permission in settings while no download runs, the
        // allow_install prompt drops back to ready.
        if (statusResId == R.string.allow_install && !downloadRunning.get() && canInstallUnknownApps())
            statusResId = R.string.ready;
        updateUi();
    }

    @Override public final void onPause() {
        if (activityRef.get() == this) activityRef.clear();
        super.onPause();
    }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Installs only if the permission was really granted; a declined request leaves the
        // allow_install status in place.
        if (request == PERMISSION_REQUEST && canInstallUnknownApps())
            requestInstall();
    }

    public final boolean canInstallUnknownApps() {
        // Before API 26 there is no per-app permission, so installing counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    public final void requestInstall() {
        if (!canInstallUnknownApps()) {
            postProgress(R.string.allow_install, 0);
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), PERMISSION_REQUEST);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                postProgress(R.string.install_failed, 0);
            }
            return;
        }
        // A second request while a download runs returns here without starting another thread.
        if (!downloadRunning.compareAndSet(false, true)) return;
        postProgress(R.string.downloading, 0);
        // The application context keeps the background thread from holding this activity.
        new Thread(new DownloadRunnable(getApplicationContext()), "examplecorp-launcher-download").start();
    }

    /**
     * Does network and disk I/O, so it must run off the main thread. Order: fetch and verify
     * metadata, validate its fields, create a session, download into it, commit. Any failed check
     * throws.
     */
    public static void checkForUpdate(Context context) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject release;
        HttpsURLConnection connection = openConnection(LAUNCHER_URL);
        try (InputStream input = connection.getInputStream()) {
            // Read before the body, so a missing header or one that is not exactly 128 hex
            // characters fails before any download.
            byte[] signature = decodeHexDigest(connection.getHeaderField(METADATA_SIGNATURE_HEADER), 64);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing: with 65000 bytes buffered, a 4096-byte read gives 69096,
                // which is over the limit and throws.
                if (raw.size() + read > MAX_METADATA_SIZE) throw new IOException("Launcher metadata is too large");
                raw.write(buffer, 0, read);
            }
            byte[] rawRelease = raw.toByteArray();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(rawRelease);
            // The metadata's SHA-256 hash must carry a valid signature from the release key
            if (!Ed25519Verifier.verify(signature, decodeHexDigest(LAUNCHER_PUBLIC_KEY, 32), hash, hash.length))
                throw new IOException("Launcher metadata signature is invalid");
            // Parsed only after verification, from the same bytes that were hashed.
            release = new JSONObject(new String(rawRelease, StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
        // Missing or mistyped fields throw JSONException. Example: versionCode 12 with
        // minVersionCode 10 passes the version checks, but minVersionCode 13 fails. The url must
        // be the fixed store prefix plus version, a slash and the filename, and the filename regex
        // allows no slashes or extra dots.
        int version = release.getInt("versionCode");
        long size = release.getLong("size");
        String file = release.getString("filename"), url = release.getString("url");
        byte[] apkHash = decodeHexDigest(release.getString("sha256"), 32);
        // Only newer releases (above version code 11) for this package are accepted
        if (!"1.0".equals(release.getString("schemaVersion"))
                || !"launcher-android-update".equals(release.getString("kind"))
                || !"ed25519-sha256-v1".equals(release.getString("signatureScheme"))
                || !"android".equals(release.getString("platform"))
                || !"universal".equals(release.getString("arch"))
                || !context.getPackageName().equals(release.getString("packageName"))
                || version <= 11
                || version < release.getInt("minVersionCode")
                || size <= 0L || size > MAX_APK_SIZE
                || !file.matches("[A-Za-z0-9_-]+[.]apk")
                || !url.equals("https://examplecorp.example/launcher-store/" + version + "/" + file))
            throw new IOException("Launcher metadata does not describe an eligible APK");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Full install restricted to this package; setSize uses the signed size.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(size);
        // The API checks add up, so on API 33 and above both helpers are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InstallSessionApi31Helper.apply(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) InstallSessionApi33Helper.apply(params);
        int newSessionId = installer.createSession(params);
        // Stays false unless commit returns, so the finally block abandons the session after any
        // download or verification failure.
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(newSessionId)) {
            downloadApk(url, size, apkHash, session);
            // The session id serves as the request code, giving each session its own
            // PendingIntent. It is mutable on API 31+ because the installer adds status extras to
            // the intent.
            PendingIntent result = PendingIntent.getBroadcast(context, newSessionId,
                    new Intent(context, InstallResultReceiver.class).setAction(INSTALL_ACTION),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // Shown before commit; the final status arrives later through InstallResultReceiver.
            postProgress(R.string.installing, 100);
            session.commit(result.getIntentSender());
            committed = true;
        } finally {
            if (!committed) installer.abandonSession(newSessionId);
        }
    }

    public static HttpsURLConnection openConnection(String url) throws IOException {
        // Redirects are not followed, so a 3xx answer fails the status check; the identity
        // encoding asks for an uncompressed body, so byte counts match the signed size.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode sends the request; every status except 200 throws after disconnecting.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Unexpected HTTP status");
        }
        return connection;
    }

    /**
     * Example: "0aFF" with bytes 2 gives {10, -1}; null, a wrong length or any non-hex character
     * throws.
     */
    public static byte[] decodeHexDigest(String value, int bytes) throws IOException {
        if (value == null || value.length() != bytes * 2 || !value.matches("[a-fA-F0-9]+"))
            throw new IOException("Invalid release digest");
        byte[] result = new byte[bytes];
        for (int index = 0; index < bytes; ++index)
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return result;
    }

    public static void downloadApk(String url, long expectedSize, byte[] expectedHash,
                                   PackageInstaller.Session session) throws IOException, NoSuchAlgorithmException {
        HttpsURLConnection connection = openConnection(url);
        try (InputStream input = connection.getInputStream();
             OutputStream output = session.openWrite("base.apk", 0, expectedSize)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            int reportedPercent = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Throws before that chunk is hashed or written.
                if (total > expectedSize) throw new IOException("APK exceeds its signed size");
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                // The caller ensures expectedSize is above zero. Example: 65536 of 200000 bytes
                // gives 32. Posts happen only when the percentage rises, at most 100 times.
                int percent = (int) (total * 100L / expectedSize);
                if (percent > reportedPercent) {
                    reportedPercent = percent;
                    postProgress(R.string.downloading, percent);
                }
            }
            // The size check also rejects a stream that ended early.
            if (total != expectedSize || !MessageDigest.isEqual(digest.digest(), expectedHash))
                throw new IOException("APK failed release verification");
            // Flushes written bytes to disk before the stream closes and the caller commits.
            session.fsync(output);
        } finally { connection.disconnect(); }
    }

    public static void postProgress(int resource, int percent) {
        // Safe to call from any thread, since the update always runs on the main looper.
        mainHandler.post(new ProgressRunnable(resource, percent));
    }

    public final void updateUi() {
        // The button is disabled while a download runs and after a completed install; its label is
        // allow for the permission prompt, retry after a failure, and download otherwise.
        statusText.setText(statusResId == 0 ? R.string.ready : statusResId);
        progressBar.setVisibility(downloadRunning.get() ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progressPercent);
        if (statusResId == R.string.allow_install) actionButton.setText(R.string.allow_install_button);
        else if (statusResId == R.string.download_failed || statusResId == R.string.install_failed) actionButton.setText(R.string.retry);
        else actionButton.setText(R.string.download);
        actionButton.setEnabled(!downloadRunning.get() && statusResId != R.string.complete);
    }

    public static final class InstallResultReceiver extends BroadcastReceiver {
        @Override public final void onReceive(Context context, Intent intent) {
            if (!INSTALL_ACTION.equals(intent.getAction())) return;
            // A missing status counts as failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // downloadRunning stays set while the user confirmation is pending.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    BootstrapActivity active = activityRef.get();
                    if (active == null) {
                        pendingUserAction = confirm;
                        return;
                    }
                    try {
                        active.startActivity(confirm);
                        return;
                    } catch (ActivityNotFoundException | SecurityException ignored) { }
                    downloadRunning.set(false);
                    postProgress(R.string.install_failed, 0);
                    return;
                }
            }
            // Every other status, including a pending action without an intent, ends the run; a
            // completed install keeps the button disabled in updateUi.
            downloadRunning.set(false);
            postProgress(status == PackageInstaller.STATUS_SUCCESS
                    ? R.string.complete : R.string.install_failed, 0);
        }
    }
}
