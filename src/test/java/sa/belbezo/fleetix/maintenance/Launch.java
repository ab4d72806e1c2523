package sa.belbezo.fleetix.maintenance;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the launcher starts it, and prints the URL that the shell
 * loaded: {@code mvn -q test -Dtest=Launch}. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Page.launch().get();
        System.out.println("Loaded: " + shadowOf(Page.webView(activity)).getLastLoadedUrl());
    }
}
