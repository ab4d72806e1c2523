/*
 * Starts the app from its launcher intent after saving a server address, then checks that the web
 * view loaded that address and that the page reaches both registered plugins.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsTheSavedServerAndThePageReachesBothPlugins() throws Exception {
        // Saved before launch, because MainActivity reads the address once in onCreate to build
        // its config.
        ShellPlugin.saveBaseUrl(RuntimeEnvironment.getApplication(), "https://fleet.example:8443");
        MainActivity activity = Page.launch().get();

        assertEquals("https://fleet.example:8443", shadowOf(Page.webView(activity)).getLastLoadedUrl());

        // Cleared first, so a true afterwards can only come from this call.
        ShellPlugin.pageScrolled = false;
        assertTrue(Page.call(activity, "Shell", "scrolled", "{\"value\":true}").getBoolean("success"));
        assertTrue(ShellPlugin.pageScrolled);

        JSONObject idle = Page.call(activity, "CustomerDisplay", "idle", "{}");
        // With no second display, a NO_SECOND_DISPLAY error still shows that CustomerDisplay was
        // registered and answered.
        assertFalse(idle.getBoolean("success"));
        assertEquals("NO_SECOND_DISPLAY", idle.getJSONObject("error").getString("message"));
    }
}
