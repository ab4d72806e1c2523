/*
 * Drives the customer-facing second screen through the CustomerDisplay plugin the way the page's
 * script does, then reads back what the presentation shows. A display flagged for presentations is
 * added to Robolectric's display manager, each plugin call goes through Page.call, and the helpers
 * walk the presentation's view tree. The newest shown dialog is taken as the presentation, nested
 * groups are flattened into leaf views, and the QR is picked out as the only image with a positive
 * fixed width. Display events only land once the main looper is idled, so the tests idle it after
 * adding or removing a display.
 */
package sa.belbezo.fleetix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreenTest {

    /**
     * A step payload with plate, step name, delegate line and a two-row QR matrix; the pixel
     * checks below rely on its first row being "10".
     */
    private static final String STEP = "{\"plate\":\"ABC 123\",\"step\":\"Inspection\","
            + "\"delegate\":\"Handled by Sam\",\"qr\":[\"10\",\"01\"]}";

    @Test
    public void theSecondScreenShowsIdleCardsStepsAndTheQr() {
        // The display is added before launch, so the activity finds it at start and the idle cards
        // show without any plugin call.
        secondScreen();
        MainActivity activity = Page.launch().get();
        CustomerPresentation screen = presentation();
        List<String> idle = texts(screen);
        // Kept so the final idle call can be checked to restore exactly these two texts.
        assertEquals(List.of(activity.getString(R.string.idle_welcome), activity.getString(R.string.idle_track)), idle);

        resolved(activity, "step", STEP);
        assertTrue(texts(screen).containsAll(List.of("ABC 123", "Inspection", "Handled by Sam")));
        Bitmap qr = ((BitmapDrawable) qr(screen).getDrawable()).getBitmap();
        // Pixel (0,0) falls in the first row's first module and the top-right pixel in its last,
        // so row "10" is expected to give black, then white.
        assertEquals(Color.BLACK, qr.getPixel(0, 0));
        assertEquals(Color.WHITE, qr.getPixel(qr.getWidth() - 1, 0));

        // This show has no delegate or qr but the same plate, and the test expects the step's
        // delegate line to stay on the card.
        resolved(activity, "show", "{\"plate\":\"ABC 123\",\"status\":\"Ready\",\"title\":\"Oil change\","
                + "\"rows\":[{\"label\":\"Odometer\",\"value\":\"42000\"}]}");
        assertTrue(texts(screen).containsAll(List.of("ABC 123", "Ready", "Oil change", "Odometer  42000", "Handled by Sam")));
        // Remembered so the zoom can be shown to enlarge the QR and the second tap to return it to
        // this width.
        int side = qr(screen).getLayoutParams().width;

        // A tap zooms the QR over the card, a second tap restores the card.
        root(screen).performClick();
        assertFalse(texts(screen).contains("ABC 123"));
        assertTrue(qr(screen).getLayoutParams().width > side);
        root(screen).performClick();
        assertTrue(texts(screen).contains("Oil change"));
        assertEquals(side, qr(screen).getLayoutParams().width);

        // A different plate: the test expects the earlier step's delegate and QR to be dropped, so
        // qr() finds no sized image and returns null.
        resolved(activity, "show", "{\"plate\":\"XYZ 9\",\"status\":\"Waiting\",\"title\":\"Tyres\"}");
        assertFalse(texts(screen).contains("Handled by Sam"));
        assertNull(qr(screen));

        resolved(activity, "idle", "{}");
        assertEquals(idle, texts(screen));
    }

    @Test
    public void withoutASecondScreenEachCallIsRejected() {
        // No display is added here, so every method must be rejected.
        MainActivity activity = Page.launch().get();
        for (String method : new String[] {"show", "step", "idle"}) {
            JSONObject answer = Page.call(activity, "CustomerDisplay", method, STEP);
            // The method name is the assertion message, so a failure names the call that was
            // accepted.
            assertEquals(method, "NO_SECOND_DISPLAY", answer.optJSONObject("error").optString("message"));
        }
    }

    @Test
    public void aScreenPluggedInGetsIdleAndARemovedOneIsDropped() {
        MainActivity activity = Page.launch().get();
        // Added after launch, so the presentation must come from a display-added event, delivered
        // once the main looper is idled.
        int id = secondScreen();
        shadowOf(Looper.getMainLooper()).idle();
        CustomerPresentation screen = presentation();
        assertTrue(screen.isShowing());
        assertTrue(texts(screen).contains(activity.getString(R.string.idle_welcome)));

        // Removing the display and idling again should dismiss the presentation.
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isShowing());
    }

    private static int secondScreen() {
        int id = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        // DisplayManager lists only displays with FLAG_PRESENTATION under its presentation
        // category, so the flag is set on the shadow display.
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    private static void resolved(MainActivity activity, String method, String options) {
        // A resolved call answers with success true; the method name labels a failure.
        assertTrue(method, Page.call(activity, "CustomerDisplay", method, options).optBoolean("success"));
    }

    private static CustomerPresentation presentation() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last dialog shown is taken to be the presentation.
        return (CustomerPresentation) shown.get(shown.size() - 1);
    }

    private static ViewGroup root(CustomerPresentation screen) {
        // The first child of the dialog's content frame is the card's root, the view the test
        // clicks to zoom.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> texts(CustomerPresentation screen) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root(screen))) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The QR image: the one image sized in whole modules, where the logo wraps its content. */
    private static ImageView qr(CustomerPresentation screen) {
        for (View view : views(root(screen))) {
            // WRAP_CONTENT (-2) and MATCH_PARENT (-1) are negative, so width > 0 matches only an
            // image given an explicit pixel size.
            if (view instanceof ImageView && view.getLayoutParams().width > 0) return (ImageView) view;
        }
        return null;
    }

    private static List<View> views(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first, so views come out in layout order and only leaves are kept, never the
            // groups themselves.
            if (child instanceof ViewGroup) views.addAll(views((ViewGroup) child));
            else views.add(child);
        }
        return views;
    }
}
