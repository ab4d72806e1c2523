package sa.belbezo.fleetix.maintenance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Version gate. {@link #check} asks the server for the latest published build,
 * and offers the download when it is newer than the build running here.
 *
 * <p>The APK is downloaded from the server and handed to the system installer.
 */
final class ApkUpdater {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private ApkUpdater() {}

    /**
     * @param manual true when the user asked for the check (so "up to date" and
     *     "could not check" deserve an answer); a silent check passes false and
     *     stays quiet about both.
     */
    static void check(Activity activity, String baseUrl, boolean manual) {
        new Thread(() -> {
            JSONObject info = AppVersion.fetch(baseUrl);
            String url = info == null || info.isNull("url") ? "" : info.optString("url");
            // Only ever install from OUR host. A compromised response must not
            // be able to point us at someone else's APK; and only when it is
            // strictly newer than what is running — never offer a downgrade.
            boolean newer = !url.isEmpty()
                    && url.startsWith(baseUrl + "/")
                    && info.optInt("version_code") > BuildConfig.VERSION_CODE;
            HANDLER.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (newer) {
                    offer(activity, info.optString("version_name"), url);
                } else if (manual) {
                    int reason = info == null ? R.string.update_failed : R.string.update_none;
                    Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** URL to take up once the user has granted “install unknown apps”, if any. */
    private static String pendingUrl;

    /**
     * Re-triggers a download that stalled on the unknown-apps permission, once
     * the user has come back from the settings screen for it.
     */
    static void resume(Activity activity) {
        String url = pendingUrl;
        pendingUrl = null;
        if (url != null && canInstall(activity)) {
            download(activity, url);
        }
    }

    private static void offer(Activity activity, String versionName, String url) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_text).replace("{0}", versionName))
                .setPositiveButton(R.string.update_get, (dialog, which) -> install(activity, url))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Android 8+ gates “install apps” per source; without this grant the
     * installer would just fail. */
    private static boolean canInstall(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private static void install(Activity activity, String url) {
        if (!canInstall(activity)) {
            pendingUrl = url;
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        download(activity, url);
    }

    private static void download(Activity activity, String url) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_downloading)
                .setView(bar)
                .setCancelable(false)
                .show();

        File dir = new File(activity.getCacheDir(), "update");
        File apk = new File(dir, "fleetix-maintenance.apk");
        new Thread(() -> {
            boolean ok = fetch(url, apk, bar);
            HANDLER.post(() -> {
                // A destroyed activity took the dialog's window with it.
                if (!activity.isDestroyed()) dialog.dismiss();
                if (activity.isFinishing()) return;
                if (!ok) {
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri uri = FileProvider.getUriForFile(
                        activity, activity.getPackageName() + ".fileprovider", apk);
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, APK_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            });
        }).start();
    }

    /** Streams the APK to disk; true only when every published byte arrived. */
    private static boolean fetch(String url, File dest, ProgressBar bar) {
        File dir = dest.getParentFile();
        if (dir == null || !dir.isDirectory() && !dir.mkdirs()) return false;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            if (conn.getResponseCode() != 200) return false;

            long total = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                long received = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (total > 0) {
                        int percent = (int) (received * 100 / total);
                        HANDLER.post(() -> {
                            bar.setIndeterminate(false);
                            bar.setProgress(percent);
                        });
                    }
                }
                // A killed socket still looks like end-of-stream to read();
                // without this a TRUNCATED apk passes for a finished download.
                return total <= 0 || received == total;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
