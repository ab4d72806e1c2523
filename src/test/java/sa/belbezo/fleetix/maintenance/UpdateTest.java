/*
 * Exercises the in-app update flow against a local AppServer that publishes APK files from a
 * temporary folder, with the shell's saved address pointing at it. A build named with a higher
 * version code must be offered in a dialog, downloaded into the cache and handed to the package
 * installer through a content URI. Older builds, builds on another host and cut-short downloads
 * must not be installed. Manual checks report by toast, while the silent check at launch shows
 * nothing. Each test gets a fresh server, started before it and stopped after it.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import fleetserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class UpdateTest {

    /**
     * The bytes only need to be recognisable, so the downloaded file can be compared with what was
     * published.
     */
    private static final byte[] APK = "published build 11".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder apks = new TemporaryFolder();
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = Panel.server(apks.getRoot().toPath());
        // Saved before any activity starts, so both the panel's check and the launch-time check
        // use this server.
        ShellPlugin.saveBaseUrl(RuntimeEnvironment.getApplication(), server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aNewerBuildIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        publish("app-11-2.0.apk", APK);
        // Starts without permission to install unknown apps, so the panel is expected to ask for
        // it first.
        grant(false);
        // The controller is kept so the panel can be paused, resumed and destroyed later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity panel = Panel.unlock(controller.get());
        accept(panel);

        // Without the grant: the unknown-apps screen, and the download once the panel resumes with it.
        Intent grantScreen = shadowOf(panel).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grantScreen.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, grantScreen.getDataString());
        // Granting, then pausing and resuming the panel, is the point at which the pending
        // download is expected to go ahead.
        grant(true);
        controller.pause().resume();
        assertInstalls(panel);

        // With the grant: straight to the download.
        downloaded().delete();
        accept(panel);
        assertInstalls(panel);

        // The panel destroyed, as on rotation, while the download runs: its dialog went with it.
        CountDownLatch held = new CountDownLatch(1);
        HttpHandler files = answer(APK, -1);
        // HttpServer sends a request to the longest matching context path, so this handler on the
        // full file path takes it first and delegates once the latch opens.
        server.http().createContext("/files/app-11-2.0.apk", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }
            files.handle(exchange);
        });
        accept(panel);
        // The panel is destroyed mid-download; the installer is still expected to be started from
        // it afterwards.
        controller.pause().stop().destroy();
        // As Android does on destroy, and Robolectric doesn't: the activity's windows are removed.
        WindowManagerGlobal.getInstance().closeAll(panel.getActivityToken(), "SettingsActivity", "Activity");
        held.countDown();
        // Once released, the download must still finish and start the installer.
        assertInstalls(panel);
    }

    private static void assertInstalls(SettingsActivity panel) throws Exception {
        // Polled, since the installer is only started after the download completes.
        Intent install = Page.await(() -> shadowOf(panel).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Another app can only read a file in this app's cache through a content URI from its file
        // provider, with read permission granted.
        assertEquals("content", install.getData().getScheme());
        assertEquals(BuildConfig.APPLICATION_ID + ".fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The whole file is compared, so a partial or stale download fails here.
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void aManualCheckSaysUpToDateOrFailedAndTheSilentOneSaysNothing() throws Exception {
        publish("app-10-1.9.apk", APK);
        SettingsActivity panel = Panel.unlocked();
        // Build 10 is expected not to count as newer, so the manual check toasts update_none.
        Panel.press(panel, R.string.update_check);
        assertEquals(panel.getString(R.string.update_none), awaitToast());
        // Launching runs the silent start-time check against the same server; it must show neither
        // toast nor dialog.
        Page.launch();
        assertSilent();

        // With the server stopped, the manual check must report failure while the silent check
        // still stays quiet.
        server.stop();
        ShadowToast.reset();
        Panel.press(panel, R.string.update_check);
        assertEquals(panel.getString(R.string.update_failed), awaitToast());
        Page.launch();
        assertSilent();
    }

    @Test
    public void anOlderBuildOrOneOnAnotherHostIsNotOffered() throws Exception {
        publish("app-9-1.8.apk", APK);
        SettingsActivity panel = Panel.unlocked();
        Panel.press(panel, R.string.update_check);
        assertEquals(panel.getString(R.string.update_none), awaitToast());

        // The version endpoint is replaced by one naming a newer build on another host; it must
        // not be offered, so update_none and no dialog.
        server.http().removeContext(AppServer.APP_VERSION);
        server.http().createContext(AppServer.APP_VERSION, answer(("{\"message\": {\"version_code\": 11, "
                + "\"version_name\": \"2.0\", \"url\": \"https://elsewhere.example/files/app-11-2.0.apk\"}}")
                .getBytes(StandardCharsets.UTF_8), -1));
        ShadowToast.reset();
        Panel.press(panel, R.string.update_check);
        assertEquals(panel.getString(R.string.update_none), awaitToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadCutShortFailsAndStartsNoInstaller() throws Exception {
        publish("app-11-2.0.apk", APK);
        // Declares 100 bytes more than are sent, so the body ends early and the download must
        // fail.
        server.http().createContext("/files/app-11-2.0.apk", answer(APK, APK.length + 100));
        grant(true);
        SettingsActivity panel = Panel.unlocked();
        accept(panel);

        assertEquals(panel.getString(R.string.update_failed), awaitToast());
        // A failed download must not start the installer.
        assertNull(shadowOf(panel).getNextStartedActivity());
    }

    private void publish(String name, byte[] bytes) throws Exception {
        Files.write(apks.getRoot().toPath().resolve(name), bytes);
    }

    /** Sends {@code body} under a Content-Length of {@code length}, or of its own size when -1. */
    private static HttpHandler answer(byte[] body, long length) {
        return exchange -> {
            // In sendResponseHeaders, -1 would mean no body, so the -1 sentinel is mapped to the
            // body's own size.
            exchange.sendResponseHeaders(200, length < 0 ? body.length : length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    private static void grant(boolean granted) {
        // Sets what canRequestPackageInstalls returns, which the test expects to decide whether
        // the unknown-apps settings screen opens first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    /** Checks for updates and accepts the offer of version 2.0. */
    private static void accept(SettingsActivity panel) {
        // Reset first, so getLatestDialog can only return the offer that this check opens.
        ShadowDialog.reset();
        Panel.press(panel, R.string.update_check);
        Dialog offer = Page.await(ShadowDialog::getLatestDialog);
        // The offer must name version 2.0 before it is accepted.
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("2.0"));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so work posted by the accept button runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File downloaded() {
        // The cache path where the downloaded APK is expected.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "update/fleetix-maintenance.apk");
    }

    private static String awaitToast() {
        return Page.await(ShadowToast::getTextOfLatestToast);
    }

    /** Gives the silent check at start time to answer, then finds that it showed nothing. */
    private static void assertSilent() throws InterruptedException {
        // A hundred rounds of sleeping 20 ms and idling give the start-time check about two
        // seconds to answer before the test asserts that nothing showed.
        ShadowToast.reset();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
