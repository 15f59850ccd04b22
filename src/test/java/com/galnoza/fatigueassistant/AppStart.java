/*
 * Runs the app under Robolectric against a local FitbitApiServer that serves days from a CSV file,
 * then reports what a new user would see. The server's URL goes into preferences before
 * MainActivity starts, so every fetch the app makes goes to that server. When the app opens a
 * sign-in tab, the test supplies the redirect itself and waits for the first fetches. If the
 * settings dialog then shows, the test fills it in from the settings property. Finally it prints
 * the app's own views and draws the screen, with any open dialog, into target/app-start.png.
 */
package com.galnoza.fatigueassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fitbitapi.FitbitApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start command: runs the app in Robolectric, its host here, as a new user would.
 *   mvn -q test -Dtest=AppStart [-Dactivity=FILE] [-Dsettings=GENDER,AGE,HEIGHT_CM,WEIGHT_KG]
 * FILE holds lines of yyyy-MM-dd,caloriesOut,steps,veryActiveMinutes for the Fitbit Web API
 * stand-in. AppStart plays the browser's part of the sign-in, fills in the settings dialog if it
 * opens, then prints the main screen and any open dialog and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h860dp")
public class AppStart extends AppTestBase {
    /**
     * Shadows the base class's token. The server accepts only this value, and the redirect below
     * hands the same value to the app.
     */
    private static final String TOKEN = "appstart-token";

    @Test
    public void start() throws Exception {
        String activity = System.getProperty("activity", "");
        // With no activity property, an empty temporary file is served, so the app finds no
        // recorded days.
        Path activityFile = activity.isEmpty() ? Files.createTempFile("activity", ".csv") : Path.of(activity);
        FitbitApiServer server = new FitbitApiServer(0, activityFile, TOKEN);
        try {
            setPref("FitBitApiUrl", server.url());
            System.out.println("Fitbit Web API stand-in: " + server.url() + " serving " + activityFile);

            grantPermissions();
            MainActivity main = startMain();
            // Null when MainActivity has started no activity; only then is the redirect step
            // skipped.
            Intent tab = shadowOf(app()).getNextStartedActivity();
            System.out.println("sign-in tab: " + (tab == null ? "none" : tab.getPackage() + " " + tab.getData()));

            if (tab != null) {
                // The browser's part: Fitbit redirects to the app with the token in the fragment.
                Uri redirect = Uri.parse("facb://fatigueassistant.app#access_token=" + TOKEN
                        + "&user_id=APPSTART&scope=activity&token_type=Bearer&expires_in=2592000");
                Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
                // Requests are recorded as strings ending with the bearer token, so two of them
                // mean the app's first fetches after sign-in have gone out. The pause and idle
                // that follow let their answers, posted back to the main looper, reach the screen.
                idleUntil(() -> server.requests().stream().filter(r -> r.endsWith(TOKEN)).count() >= 2);
                Thread.sleep(500);
                idle();
            }

            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog that holds the settings Done button is filled in; any other
            // dialog is left as it is.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.userSettingsDoneButton) != null) {
                // Needs four comma-separated fields, or the indexing below throws. Any gender word
                // other than "male" selects female.
                String[] settings = System.getProperty("settings", "female,40,165,62").split(",");
                dialog.findViewById("male".equals(settings[0]) ? R.id.maleRadioButton : R.id.femaleRadioButton).performClick();
                // Metric is chosen before typing, so the inches field takes the height in
                // centimetres, as the settings dialog uses it in metric mode.
                dialog.findViewById(R.id.metricRadioButton).performClick();
                ((EditText) dialog.findViewById(R.id.ageField)).setText(settings[1]);
                ((EditText) dialog.findViewById(R.id.inchesField)).setText(settings[2]);
                ((EditText) dialog.findViewById(R.id.weightField)).setText(settings[3]);
                dialog.findViewById(R.id.userSettingsDoneButton).performClick();
                idle();
                System.out.println("settings filled in: " + String.join(",", settings));
            }

            // Only the app's own views: AppCompat's bar and dialog panels hold them
            System.out.println("main screen:");
            View screen = main.getWindow().getDecorView();
            // android.R.id.content holds the app's layout without AppCompat's action bar.
            print(main.findViewById(android.R.id.content));
            dialog = ShadowDialog.getLatestDialog();
            View dialogView = null;
            if (dialog != null && dialog.isShowing()) {
                System.out.println("open dialog:");
                dialogView = dialog.getWindow().getDecorView();
                // The first child of AppCompat's custom panel is the app's own dialog layout.
                print(((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0));
            }
            File png = new File("target/app-start.png").getAbsoluteFile();
            // The whole decor view is drawn, so the picture includes the bar as well.
            writePng(screen, dialogView, png);
            System.out.println("picture: " + png);
        } finally {
            // The server is a local variable here, not the base class's field, so the base class's
            // stopServer would not stop it.
            server.stop();
        }
    }

    private static void print(View view) {
        // Skips views with no id and views whose id is not above 0x7f000000, such as ids from
        // android.R, so framework ids are not printed by name.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String line = "  " + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + (view.isShown() ? "" : ", hidden")
                    + (view.isEnabled() ? "" : ", disabled") + ")";
            if (view instanceof TextView) {
                line += ": \"" + ((TextView) view).getText() + "\"";
            }
            System.out.println(line);
        }
        // Recurses depth-first, so each child prints after its parent, in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View screen, View dialog, File png) throws Exception {
        // The bitmap takes the decor view's size, and the dialog is drawn into the same bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Below the main screen's views, so that both can be read
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, screen.getHeight() - dialog.getHeight());
            dialog.draw(canvas);
        }
        // mkdirs creates target on a first run when the directory does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
