/*
 * Runs the PIN flow and the operator panel in one column of views that is rebuilt in code, with no
 * layout file. onCreate picks between entering an existing PIN and creating a new one, and both
 * paths end in showPanel. The panel saves a server address only after a background reachability
 * check on its own thread, and then restarts MainActivity. It also starts an update check and a
 * printer self-test, whose callbacks post back to the main thread through the shared handler. The
 * message field is recreated on each rebuild, so later calls write into the newest one.
 */
package sa.belbezo.fleetix.maintenance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.function.Consumer;

/**
 * PIN-gated operator panel on the native layer. First use creates the PIN; later uses ask
 * for it before showing the panel.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String PIN_KEY = "pin_hash";
    private static final String SALT_KEY = "pin_salt";

    private TextView message;
    private LinearLayout column;
    /**
     * Holds the first entry while the user is asked to repeat it. It is cleared when the second
     * entry differs.
     */
    private String firstPin;
    /**
     * Bound to the main looper so that results from the URL check thread and the printer callback
     * can update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F4F5F7"));
        scroll.setFillViewport(true);

        // The column is centred inside a frame within the scroll view.
        FrameLayout frame = new FrameLayout(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        column.setPadding(dp(40), dp(32), dp(40), dp(32));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(0, dp(24), 0, dp(24));
        frame.addView(column, params);
        scroll.addView(frame);
        setContentView(scroll);

        // The stored hash is only checked for presence here. Its value is compared later, in
        // checkPin.
        if (prefs().contains(PIN_KEY)) {
            askPin(R.string.pin_enter, this::checkPin);
        } else {
            askPin(R.string.pin_new, this::choosePin);
        }
    }

    private SharedPreferences prefs() {
        return ShellPlugin.prefs(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkUpdater.resume(this);
    }

    /**
     * Clears the column and builds a fresh prompt, so each step of the PIN flow replaces the one
     * before. Both the keyboard's Done action and the OK button pass the current text to onSubmit.
     */
    private void askPin(int title, Consumer<String> onSubmit) {
        column.removeAllViews();
        column.addView(text(getString(title), 24, true));
        EditText pin = field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps input at 8 characters. The 4-character minimum is enforced only in choosePin.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        pin.setGravity(Gravity.CENTER);
        pin.setOnEditorActionListener((v, actionId, e) -> {
            onSubmit.accept(pin.getText().toString());
            return true;
        });
        column.addView(pin);
        column.addView(button(R.string.ok, () -> onSubmit.accept(pin.getText().toString())));
        column.addView(button(R.string.close, this::finish));
        // Replaces the shared message field, so callers must set any error text after calling
        // askPin, not before.
        message = text("", 18, false);
        message.setTextColor(Color.parseColor("#B3261E"));
        column.addView(message);
        pin.requestFocus();
    }

    /**
     * Hashes the entry with the stored salt and compares it with the stored hash. A match opens
     * the panel; anything else shows the wrong-PIN text and leaves the prompt in place.
     */
    private void checkPin(String pin) {
        if (hash(pin).equals(prefs().getString(PIN_KEY, ""))) {
            showPanel();
        } else {
            message.setText(R.string.pin_wrong);
        }
    }

    private void choosePin(String pin) {
        // Accepts 4 to 8 ASCII digits. For example, "123" or "12a4" shows the too-short message
        // and keeps the prompt.
        if (!pin.matches("^[0-9]{4,8}$")) {
            message.setText(R.string.pin_short);
            return;
        }
        firstPin = pin;
        askPin(R.string.pin_repeat, this::confirmPin);
    }

    private void confirmPin(String pin) {
        if (!pin.equals(firstPin)) {
            // A mismatch restarts the flow from choosing a new PIN rather than asking for the
            // repeat again.
            firstPin = null;
            askPin(R.string.pin_new, this::choosePin);
            message.setText(R.string.pin_mismatch);
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The salt must be committed before hash(pin) runs, because hash reads the salt back from
        // preferences. Both writes use commit, so they are on disk before the panel opens.
        prefs().edit().putString(SALT_KEY, Base64.encodeToString(salt, Base64.NO_WRAP)).commit();
        prefs().edit().putString(PIN_KEY, hash(pin)).commit();
        showPanel();
    }

    /**
     * Feeds the stored salt, as its Base64 text in UTF-8, into SHA-256, then the PIN's UTF-8
     * bytes. It returns the Base64 digest with no line breaks. If SHA-256 is unavailable, it
     * returns an empty string.
     */
    private String hash(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(prefs().getString(SALT_KEY, "").getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private void showPanel() {
        column.removeAllViews();
        column.addView(text(getString(R.string.settings), 26, true));
        column.addView(text(getString(R.string.app_version) + "  "
                + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", 18, false));

        String base = ShellPlugin.baseUrl(this);
        column.addView(text(getString(R.string.server_address), 18, false));
        EditText url = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(base);
        column.addView(url);
        column.addView(button(R.string.save, () -> saveUrlFrom(url)));
        // The update button appears only when baseUrl returns a non-null address. That address is
        // captured once when the panel is built.
        if (base != null) {
            column.addView(button(R.string.update_check, () -> ApkUpdater.check(this, base, true)));
        }

        // Self-test prints a fixed local sample.
        column.addView(button(R.string.printer_test, this::testPrinter));
        column.addView(button(R.string.close, this::finish));
        message = text("", 18, false);
        column.addView(message);
    }

    private void saveUrlFrom(EditText edit) {
        saveUrl(edit.getText().toString());
    }

    private Button button(int label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        params.setMargins(0, dp(8), 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    private void saveUrl(String raw) {
        // Trims the input and strips trailing slashes, then accepts only https followed by a host
        // of letters, digits, dots and hyphens, with an optional port of 1 to 5 digits. For
        // example, a host with a port followed by "///" passes once stripped, while any path,
        // query or http scheme shows the invalid message.
        String url = raw.trim().replaceAll("/+$", "");
        if (!url.matches("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?$")) {
            message.setText(R.string.url_invalid);
            return;
        }
        message.setText(R.string.url_checking);
        // Check the address answers before saving it.
        new Thread(() -> {
            // The fetch runs off the main thread. Reachable means only that AppVersion.fetch
            // returned a non-null result.
            boolean reachable = AppVersion.fetch(url) != null;
            // The outcome is applied on the main thread. Nothing is saved when the check fails, so
            // the old address stays in effect.
            handler.post(() -> {
                if (!reachable) {
                    message.setText(R.string.url_unreachable);
                    return;
                }
                ShellPlugin.saveBaseUrl(this, url);
                restartShell();
            });
        }).start();
    }

    private void restartShell() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK replaces the whole task with a fresh MainActivity, dropping
        // this screen and any earlier ones from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void testPrinter() {
        InnerPrinterCallback callback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                int result;
                try {
                    int status = service.updatePrinterState();
                    result = printerMessage(status);
                    // Only status 1, which maps to printer_ok, prints the sample. Every other
                    // status just shows its message.
                    if (status == 1) {
                        service.printerInit(null);
                        // Fixed sample text.
                        service.printText(getString(R.string.printer_sample) + "\n"
                                + getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + "\n", null);
                        service.lineWrap(3, null);
                    }
                } catch (RemoteException e) {
                    result = R.string.printer_error;
                }
                final int shown = result;
                handler.post(() -> {
                    message.setText(shown);
                    try {
                        // Inside this lambda, this is the anonymous callback, so the same callback
                        // that was bound is unbound once the result is shown.
                        InnerPrinterManager.getInstance().unBindService(SettingsActivity.this, this);
                    } catch (InnerPrinterException ignored) {
                    }
                });
            }

            @Override
            protected void onDisconnected() {
            }
        };
        try {
            // Binding is asynchronous and the result arrives in onConnected. A false return or an
            // exception shows the printer-missing message right away.
            if (!InnerPrinterManager.getInstance().bindService(this, callback)) {
                message.setText(R.string.printer_missing);
            }
        } catch (InnerPrinterException e) {
            message.setText(R.string.printer_missing);
        }
    }

    /**
     * Maps the printer state code to a message resource. Any code not listed falls back to
     * printer_error.
     */
    private int printerMessage(int status) {
        switch (status) {
            case 1: return R.string.printer_ok;
            case 4: return R.string.printer_paper;
            case 5: return R.string.printer_hot;
            case 6: return R.string.printer_cover;
            case 505: return R.string.printer_missing;
            default: return R.string.printer_error;
        }
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(MainActivity.INK);
        view.setPadding(0, dp(8), 0, dp(8));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private EditText field(int inputType) {
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        edit.setSingleLine(true);
        return edit;
    }

    /**
     * Converts density-independent pixels to pixels, rounded. For example, at density 1.5, dp(56)
     * is 84 and dp(40) is 60.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
