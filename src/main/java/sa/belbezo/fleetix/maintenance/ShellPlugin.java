package sa.belbezo.fleetix.maintenance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native hooks the web app calls: opening the settings panel and reporting its scroll state.
 */
@CapacitorPlugin(name = "Shell")
public class ShellPlugin extends Plugin {

    /**
     * One preferences file holds the server address and the settings PIN hash and salt.
     */
    private static final String PREFS = "fleetix_maintenance";
    private static final String URL_KEY = "server_url";

    /** True while the web page reports being scrolled away from its top. */
    static volatile boolean pageScrolled = false;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveBaseUrl(Context context, String url) {
        // commit(), not apply(): the shell is restarted right after saving.
        prefs(context).edit().putString(URL_KEY, url).commit();
    }

    @PluginMethod
    public void settings(PluginCall call) {
        // The call resolves as soon as the panel is launched, without waiting for it to close.
        getActivity().startActivity(new Intent(getContext(), SettingsActivity.class));
        call.resolve();
    }

    /** The page reports whether it is scrolled. */
    @PluginMethod
    public void scrolled(PluginCall call) {
        // A missing "value" counts as not scrolled.
        ShellPlugin.pageScrolled = call.getBoolean("value", false);
        call.resolve();
    }

    /** The base URL the shell loads. */
    static String baseUrl(Context context) {
        // The saved server address, else the build's; never null.
        return prefs(context).getString(URL_KEY, BuildConfig.BASE_URL);
    }
}
