package sa.belbezo.fleetix.maintenance;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSArray;

import org.json.JSONObject;

/**
 * The customer-facing screen: everything the customer may see, drawn on the
 * SECOND display.
 *
 * <p>A {@link Presentation} is a Dialog window bound to a {@link Display}
 * rather than to the activity. Its context is built for that screen, so the
 * metrics and density here are that screen's own.
 */
public class CustomerPresentation extends Presentation {

    /** Colour of secondary text. */
    private static final int MUTED = Color.parseColor("#46515B");

    private LinearLayout root;
    // The card currently shown, so a tap can redraw it.
    private String cardPlate = "";
    private String delegate = "";
    private Bitmap qr;
    private boolean zoomed;
    private Runnable redraw = () -> {};

    public CustomerPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Follow the locale's layout direction.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(32), dp(24), dp(32), dp(24));
        // A tap on the screen enlarges the QR, and a second tap puts it back.
        root.setOnClickListener(v -> {
            if (qr != null) {
                zoomed = !zoomed;
                redraw.run();
            }
        });
        setContentView(root);
    }

    /** Shows the idle welcome screen and forgets the last card. */
    void idle() {
        qr = null;
        cardPlate = "";
        zoomed = false;
        redraw = () -> {
            root.removeAllViews();
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(lockup(0.42f));
            root.addView(text(getContext().getString(R.string.idle_welcome), 40, MainActivity.INK, true));
            root.addView(text(getContext().getString(R.string.idle_track), 26, MUTED, false));
        };
        redraw.run();
    }

    /**
     * A step handoff: plate, step title, delegate line and, unless
     * {@code qr} is empty, the QR matrix.
     */
    void step(String plate, String stepTitle, String delegate, JSArray qr) {
        keepCard(plate, delegate, qr);
        redraw = () -> drawCard(body -> {
            body.addView(text(plate, 88, MainActivity.INK, true));
            body.addView(text(stepTitle, 44, MainActivity.ACCENT, true));
        });
        redraw.run();
    }

    /**
     * A card with plate, headline, detail and label/value rows. A new plate
     * drops the previous card's delegate line and QR.
     */
    void render(String plate, String headline, String detail, JSArray rows) {
        if (!plate.equals(cardPlate)) {
            keepCard(plate, "", new JSArray());
        }
        redraw = () -> drawCard(body -> {
            body.addView(text(plate, 72, MainActivity.INK, true));
            body.addView(text(headline, 36, MainActivity.ACCENT, true));
            body.addView(text(detail, 30, MUTED, true));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                body.addView(text(row.optString("label") + "  " + row.optString("value"),
                    28, MainActivity.INK, false));
            }
        });
        redraw.run();
    }

    /** Remembers the card's plate, delegate line and QR; a new plate drops the zoom. */
    private void keepCard(String plate, String delegate, JSArray qr) {
        if (!plate.equals(cardPlate)) {
            zoomed = false;
        }
        cardPlate = plate;
        this.delegate = delegate;
        this.qr = qr.length() == 0 ? null : matrix(qr);
    }

    /** Draws the card with its body, and the QR beside it when there is one. */
    private void drawCard(Body body) {
        root.removeAllViews();
        // Zoomed: the QR fills the screen.
        root.setOrientation(zoomed && qr != null
            ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        if (zoomed && qr != null) {
            root.addView(qrView(0.78f));
            root.addView(text(getContext().getString(R.string.idle_track), 32, MainActivity.INK, true));
            return;
        }

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The same lockup as idle.
        card.addView(lockup(0.16f));
        body.fill(card);

        if (!delegate.isEmpty()) {
            card.addView(text(delegate, 30, MUTED, false));
        }
        root.addView(card);

        if (qr == null) return;

        LinearLayout qrPane = new LinearLayout(getContext());
        qrPane.setOrientation(LinearLayout.VERTICAL);
        qrPane.setGravity(Gravity.CENTER);
        qrPane.addView(qrView(0.60f));
        qrPane.addView(text(getContext().getString(R.string.idle_track), 24, MUTED, true));
        root.addView(qrPane);
    }

    /** One pixel per QR module; each row string marks dark modules with '1'. */
    private Bitmap matrix(JSArray rows) {
        int side = rows.length();
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < side; y++) {
            final String line = rows.optString(y);
            for (int x = 0; x < side; x++) {
                boolean dark = x < line.length() && line.charAt(x) == '1';
                bitmap.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private ImageView qrView(float heightFraction) {
        // Bilinear filtering would blur the hard-edged modules into grey
        // cells, so scaling is done without it.
        int side = qr.getWidth();
        int screenH = getContext().getResources().getDisplayMetrics().heightPixels;
        // Scale by WHOLE modules, so the rendered size is an exact multiple of
        // the matrix and every module stays sharp, whatever the screen
        // resolution is.
        int cell = Math.max(1, Math.round(screenH * heightFraction) / side);
        int size = side * cell;
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),
            Bitmap.createScaledBitmap(qr, size, size, /* filter= */ false));
        drawable.setFilterBitmap(false);   // and the drawable must not re-smooth it either
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /** The logo lockup at a fixed fraction of the screen height. */
    private ImageView lockup(float heightFraction) {
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.etihad_lockup);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int height = Math.round(getContext().getResources().getDisplayMetrics().heightPixels * heightFraction);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = dp(16);
        logo.setLayoutParams(params);
        return logo;
    }

    /** A centered label, sized in sp. */
    private TextView text(String content, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(content);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /** Fills the card under the logo. */
    private interface Body {
        void fill(LinearLayout body);
    }
}
