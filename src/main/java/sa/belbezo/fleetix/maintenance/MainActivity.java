package sa.belbezo.fleetix.maintenance;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/**
 * The shell: a Capacitor bridge that loads the web app from the server address, with the native
 * plugins registered and a silent update check at start.
 */
public class MainActivity extends BridgeActivity {

    /** Colour of primary text on the native screens. */
    static final int INK = 0xFF1B2530;
    /** Colour of headlines on the customer screen. */
    static final int ACCENT = 0xFF0B5E6E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShellPlugin.class);
        registerPlugin(CustomerDisplayPlugin.class);
        String base = ShellPlugin.baseUrl(this);
        config = new CapConfig.Builder(this).setServerUrl(base).create();
        super.onCreate(savedInstanceState);
        ApkUpdater.check(this, base, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApkUpdater.resume(this);
    }
}
