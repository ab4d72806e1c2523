/*
 * Runs the panel's printer self-test with a printer attached through InnerPrinterManager, or none,
 * before the panel opens. The test expects status 1 to print the sample text followed by blank
 * lines, status 4 to show the paper message and print nothing, and no printer to show the missing
 * message.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void aReadyPrinterPrintsTheSample() {
        SunmiPrinterService printer = new SunmiPrinterService(1);
        assertEquals(R.string.printer_ok, selfTest(printer));
        assertEquals("Printer self-test: OK\nFleet Maintenance 1.9\n\n\n\n", printer.printed());
    }

    @Test
    public void noPrinterIsMissing() {
        assertEquals(R.string.printer_missing, selfTest(null));
    }

    @Test
    public void anotherStatusGivesItsMessageAndPrintsNothing() {
        SunmiPrinterService printer = new SunmiPrinterService(4);
        assertEquals(R.string.printer_paper, selfTest(printer));
        assertEquals("", printer.printed());
    }

    /** Runs the panel's self-test with {@code printer} attached; returns the message shown, as a string id. */
    private static int selfTest(SunmiPrinterService printer) {
        // The manager is a singleton that keeps its printer, so every test attaches its own, null
        // included.
        InnerPrinterManager.getInstance().attach(printer);
        SettingsActivity panel = Panel.unlocked();
        Panel.press(panel, R.string.printer_test);
        // Maps the shown message back to its string id so the tests compare ids; any other message
        // fails with its text.
        for (int id : new int[] {R.string.printer_ok, R.string.printer_paper, R.string.printer_missing}) {
            if (panel.getString(id).equals(Panel.message(panel))) return id;
        }
        throw new AssertionError(Panel.message(panel));
    }
}
