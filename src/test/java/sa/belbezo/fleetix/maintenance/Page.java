package sa.belbezo.fleetix.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as its launcher starts it, and the web page's side of Capacitor's bridge. */
final class Page {

    private static int calls;

    private Page() {}

    /** MainActivity, started from the launcher's intent. */
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls a plugin method as the page's JS does, and returns Capacitor's answer. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) {
        WebView web = webView(activity);
        String id = "test" + ++calls;
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        String js = await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        try {
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** Runs the main looper until {@code done} gives a value, for work on other threads. */
    static <T> T await(Supplier<T> done) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = done.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
