package sa.belbezo.fleetix.maintenance;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The Capacitor face of the customer-facing screen.
 *
 * <p>This plugin is what lets the WebView reach the second display. It owns the
 * {@link CustomerPresentation} and the screen management around it: find the
 * second display when one is plugged in, show the idle message, and tear
 * everything down when the activity does.
 *
 * <p>Every UI call is marshalled onto the UI thread before it touches the
 * presentation — a {@code Presentation} owns a window and may only be touched
 * from the thread that created it, and a JS call arrives on the bridge's
 * background thread.
 */
@CapacitorPlugin(name = "CustomerDisplay")
public class CustomerDisplayPlugin extends Plugin {

    private DisplayManager displays;
    private CustomerPresentation presentation;

    private final DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {
            // A screen plugged in while the app runs gets the idle screen at once.
            idleIfAbsent();
        }

        @Override public void onDisplayRemoved(int displayId) {
            // Drop the presentation whose display went away: the next write
            // would hit a dead window.
            if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) {
                presentation.dismiss();
                presentation = null;
            }
        }

        @Override public void onDisplayChanged(int displayId) {
            // Nothing to do here.
        }
    };

    @Override
    public void load() {
        displays = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        displays.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));

        // A screen that is already connected gets no display event when this
        // instance starts, so check for it once now.
        getActivity().runOnUiThread(this::idleIfAbsent);
    }

    /** Shows the plate, status, title and rows of a card. */
    @PluginMethod
    public void show(PluginCall call) {
        final String plate = call.getString("plate", "");
        final String status = call.getString("status", "");
        final String title = call.getString("title", "");
        final JSArray rows = call.getArray("rows", new JSArray());
        getActivity().runOnUiThread(() -> {
            if (!ensure()) {
                call.reject("NO_SECOND_DISPLAY");
                return;
            }
            presentation.render(plate, status, title, rows);
            call.resolve();
        });
    }

    /** A step handoff; {@code qr} is the QR module matrix, one 0/1 string per row. */
    @PluginMethod
    public void step(PluginCall call) {
        final String plate = call.getString("plate", "");
        final String step = call.getString("step", "");
        final String delegate = call.getString("delegate", "");
        final JSArray qr = call.getArray("qr", new JSArray());
        getActivity().runOnUiThread(() -> {
            if (!ensure()) {
                call.reject("NO_SECOND_DISPLAY");
                return;
            }
            presentation.step(plate, step, delegate, qr);
            call.resolve();
        });
    }

    /** Back to the idle screen. */
    @PluginMethod
    public void idle(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!ensure()) {
                call.reject("NO_SECOND_DISPLAY");
                return;
            }
            presentation.idle();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        displays.unregisterDisplayListener(listener);
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    private void idleIfAbsent() {
        if (presentation != null) return;
        // ensure() only raises the presentation; it still has to be painted.
        if (ensure()) presentation.idle();
    }

    /**
     * Find the second display and raise the presentation on it.
     *
     * <p>{@code false} means there is no second screen, and every caller has
     * to survive that.
     */
    private boolean ensure() {
        Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (found.length == 0 || getActivity().isFinishing()) return false;

        Display target = found[0];
        if (presentation == null || presentation.getDisplay().getDisplayId() != target.getDisplayId()) {
            if (presentation != null) presentation.dismiss();
            presentation = new CustomerPresentation(getActivity(), target);
            presentation.show();
        }
        return true;
    }
}
