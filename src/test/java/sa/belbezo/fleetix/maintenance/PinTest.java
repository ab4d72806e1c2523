/*
 * Checks the settings panel's PIN gate through Panel's typing and clicks. On first use a PIN is
 * chosen and repeated, after which the panel opens, and later opens ask for it. Preferences must
 * hold a pin_hash key but never the digits, and wrong, short, non-digit or mismatched entries
 * leave the gate closed with their message shown.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void firstUseSetsAPinThatIsStoredOnlyAsAHashAndLaterOpensThePanel() {
        SettingsActivity panel = Panel.open();
        assertTrue(Panel.texts(panel).startsWith(panel.getString(R.string.pin_new)));
        Panel.enterPin(panel, "04207");
        assertTrue(Panel.texts(panel).startsWith(panel.getString(R.string.pin_repeat)));
        Panel.enterPin(panel, "04207");
        assertTrue(Panel.texts(panel).startsWith(panel.getString(R.string.settings)));

        // getAll().toString() renders every key and value, so the PIN in plain text anywhere in
        // the preferences would show up here.
        String stored = ShellPlugin.prefs(panel).getAll().toString();
        assertTrue(stored.contains("pin_hash"));
        assertFalse(stored.contains("04207"));

        SettingsActivity later = Panel.open();
        assertTrue(Panel.texts(later).startsWith(later.getString(R.string.pin_enter)));
        // Only the last digit differs; the panel must stay closed and show the wrong-PIN message.
        Panel.enterPin(later, "04208");
        assertEquals(later.getString(R.string.pin_wrong), Panel.message(later));
        Panel.enterPin(later, "04207");
        assertTrue(Panel.texts(later).startsWith(later.getString(R.string.settings)));
    }

    @Test
    public void aShortOrNonDigitPinIsRefused() {
        SettingsActivity panel = Panel.open();
        // Three digits is too short and "04a0" holds a letter; both are expected to give the same
        // pin_short message.
        for (String pin : new String[] {"042", "04a0"}) {
            Panel.enterPin(panel, pin);
            assertEquals(panel.getString(R.string.pin_short), Panel.message(panel));
        }
    }

    @Test
    public void aDifferentRepeatStartsOver() {
        SettingsActivity panel = Panel.open();
        Panel.enterPin(panel, "1234");
        Panel.enterPin(panel, "1235");
        assertTrue(Panel.texts(panel).startsWith(panel.getString(R.string.pin_new)));
        assertEquals(panel.getString(R.string.pin_mismatch), Panel.message(panel));
        // After a mismatch nothing is stored, so the next open is still a first use.
        assertFalse(ShellPlugin.prefs(panel).contains("pin_hash"));
    }
}
