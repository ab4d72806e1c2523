/*
 * Checks saving a server address in the settings panel. A valid https address of a running server
 * is stored and the shell restarts on it. A malformed address, or one where nothing listens, is
 * refused and the built-in address stays. The server is a local AppServer over a temporary APK
 * folder, using the JDK's TLS and the trust store the tests are given.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import fleetserver.AppServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class ServerAddressTest {

    @Rule public TemporaryFolder apks = new TemporaryFolder();

    @Test
    public void savingTheStandInsAddressRestartsTheShellOnIt() throws Exception {
        // One file is published before the server starts; its bytes play no part here.
        Files.write(apks.getRoot().toPath().resolve("app-10-1.9.apk"), new byte[] {1, 2, 3});
        AppServer server = Panel.server(apks.getRoot().toPath());
        try {
            SettingsActivity panel = Panel.unlocked();
            // The trailing slash is typed on purpose: the stored address is expected without it,
            // as the last assertion checks.
            Panel.type(panel, server.url() + "/");
            Panel.press(panel, R.string.save);
            // Polled with Page.await, which idles the main looper until an activity start is
            // recorded, since the restart follows a reachability check.
            Intent restart = Page.await(() -> shadowOf(panel).getNextStartedActivity());

            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
            // Masking keeps only these two flags, so other flags on the intent don't fail the
            // test.
            assertEquals(flags, restart.getFlags() & flags);
            assertEquals(server.url(), ShellPlugin.baseUrl(panel));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAddressThatIsNotHttpsHostAndPortIsRefused() {
        SettingsActivity panel = Panel.unlocked();
        // Plain http, a path after the host and an empty host are each expected to be refused at
        // once, with no wait for the message.
        for (String address : new String[] {"http://localhost", "https://localhost/app", "https://"}) {
            Panel.type(panel, address);
            Panel.press(panel, R.string.save);
            assertEquals(panel.getString(R.string.url_invalid), Panel.message(panel));
        }
        assertEquals(BuildConfig.BASE_URL, ShellPlugin.baseUrl(panel));
    }

    @Test
    public void anAddressWhereNothingAnswersIsUnreachable() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SettingsActivity panel = Panel.unlocked();
        Panel.type(panel, "https://localhost:" + port);
        Panel.press(panel, R.string.save);
        // Awaited, since this message can only come after the connection attempt fails.
        Panel.awaitMessage(panel, R.string.url_unreachable);
        assertEquals(BuildConfig.BASE_URL, ShellPlugin.baseUrl(panel));
    }
}
