package sa.belbezo.fleetix.maintenance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fleetix.fleetix.api.maintenance.app_version — the single place that
 * knows whether a newer APK is out. The request carries no session.
 */
final class AppVersion {

    static final String METHOD = "/api/method/fleetix.fleetix.api.maintenance.app_version";

    private AppVersion() {}

    /**
     * Fetches the latest published build, or null when it cannot be read.
     */
    static JSONObject fetch(String baseUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + METHOD).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;

            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
                // Frappe wraps whitelisted returns in {"message": ...}.
                return new JSONObject(buf.toString("UTF-8")).optJSONObject("message");
            }
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
