/*
 * Calls the Shell plugin through the bridge as the page would. settings must resolve and start
 * SettingsActivity. scrolled stores its boolean in the static pageScrolled, and a call without a
 * value sets it back to false.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void settingsOpensThePanelAndResolves() {
        MainActivity activity = Page.launch().get();
        assertTrue(Page.call(activity, "Shell", "settings", "{}").optBoolean("success"));
        // The shadow has recorded the start by the time the call answers, so no wait is needed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void scrolledSetsTheStateAndAMissingValueIsNotScrolled() {
        MainActivity activity = Page.launch().get();
        assertTrue(Page.call(activity, "Shell", "scrolled", "{\"value\":true}").optBoolean("success"));
        assertTrue(ShellPlugin.pageScrolled);
        // The test expects a missing value to be read as false, so the flag drops back.
        assertTrue(Page.call(activity, "Shell", "scrolled", "{}").optBoolean("success"));
        assertFalse(ShellPlugin.pageScrolled);
    }
}
