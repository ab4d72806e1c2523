package sa.belbezo.fleetix.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Path;

import fleetserver.AppServer;

import org.robolectric.Robolectric;

/** The settings panel as the operator uses it: types, presses buttons, reads the message. */
final class Panel {

    private Panel() {}

    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the panel on first use, choosing PIN 1234. */
    static SettingsActivity unlocked() {
        return unlock(open());
    }

    /** Chooses PIN 1234 on first use, which opens the panel. */
    static SettingsActivity unlock(SettingsActivity panel) {
        enterPin(panel, "1234");
        enterPin(panel, "1234");
        return panel;
    }

    static void enterPin(SettingsActivity panel, String pin) {
        type(panel, pin);
        press(panel, R.string.ok);
    }

    /** Types into the column's first field. */
    static void type(SettingsActivity panel, String text) {
        for (View view : views(panel)) {
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new AssertionError("no field");
    }

    static void press(SettingsActivity panel, int label) {
        for (View view : views(panel)) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(panel.getString(label))) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + panel.getString(label));
    }

    /** The texts in the column, top to bottom. */
    static String texts(SettingsActivity panel) {
        StringBuilder texts = new StringBuilder();
        for (View view : views(panel)) texts.append(((TextView) view).getText()).append('\n');
        return texts.toString();
    }

    /** The message line, the column's last view. */
    static String message(SettingsActivity panel) {
        View[] views = views(panel);
        return ((TextView) views[views.length - 1]).getText().toString();
    }

    /** Waits until the message is {@code id}'s text. */
    static void awaitMessage(SettingsActivity panel, int id) {
        Page.await(() -> message(panel).equals(panel.getString(id)) ? true : null);
    }

    /** The server stand-in, publishing the APKs in {@code folder}, with the certificate the tests trust. */
    static AppServer server(Path folder) throws Exception {
        return new AppServer(folder, 0, Path.of(System.getProperty("javax.net.ssl.trustStore")),
                "changeit".toCharArray());
    }

    private static View[] views(SettingsActivity panel) {
        ViewGroup content = panel.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        LinearLayout column = (LinearLayout) frame.getChildAt(0);
        View[] views = new View[column.getChildCount()];
        for (int i = 0; i < views.length; i++) views[i] = column.getChildAt(i);
        return views;
    }
}
