/*
 * Runs the app's launch flow inside a Robolectric test with native graphics, so views draw into
 * real bitmaps. start clears old screenshots, builds SplashActivity and answers the location
 * dialogs. It then waits for the splash to show status text or start another activity, follows the
 * started intent (through pickStation when it names MultistationActivity) into MainActivity, and
 * opens the menu. Every screen passes through show, which numbers it with the shared shot counter,
 * writes a PNG and prints its texts. StartFlow and TestSupport supply the waiting, the intent
 * following and the text gathering.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.activities.SelectStationActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.StartFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false):
 * starts the stand-in station server, launches the app at SplashActivity as Android would, answers
 * the first-run location question, follows the app to its main screen (through the station list
 * when config.properties says multistation=1), prints what each screen shows and saves a
 * screenshot of each under the build directory's screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private File screens;
    private int shot;

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        screens = new File(buildDir(), "screens");
        screens.mkdirs();
        // Files from an earlier run are removed so that the numbering of this run's screenshots
        // stands alone.
        for (File old : screens.listFiles()) {
            old.delete();
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        show("Location question", consent.getWindow().getDecorView());
        // Accepting the location question may open a second dialog about location settings.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns the same dialog when no new one opened, so the identity
        // check tells whether a settings question appeared; if so, it is declined.
        if (settings != consent && settings.isShowing()) {
            show("Location settings question", settings.getWindow().getDecorView());
            settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        TextView status = splash.findViewById(R.id.status_text_view);
        // The wait ends when the splash has written status text or has already started its next
        // activity, bounded by StartFlow.LOAD_TIMEOUT.
        TestSupport.waitFor("the splash image", () -> status.getText().length() > 0
                || shadowOf(splash).peekNextStartedActivity() != null, StartFlow.LOAD_TIMEOUT);
        show("Splash", splash);
        Intent next = StartFlow.started(splash);

        // The target class of the intent decides the branch: only the multistation list needs a
        // station picked before the main screen.
        if (next.getComponent().getClassName().equals(MultistationActivity.class.getName())) {
            next = pickStation(next);
        }
        MainActivity main = StartFlow.main(next);
        View card = main.findViewById(R.id.currentMasterViewSwitcher);
        // the now-playing card fades in, frame by frame, and again for each newer song
        TestSupport.waitFor("the now-playing card shown", () -> card.getAnimation() == null, 10000);
        View hints = main.findViewById(R.id.main_first_start_layout);
        // When the first-start hints are showing, they get their own shot and are then clicked
        // before the plain main screen shot.
        if (hints.getVisibility() == View.VISIBLE) {
            show("Main screen, first-start hints", main);
            hints.performClick();
        }
        show("Main screen", main);
        View menuBar = main.findViewById(R.id.menuCloseFrame);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time form a tap at (1, 1) in the menu bar's own
        // coordinates.
        menuBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        menuBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.runFor(1000); // the menu slides open, frame by frame
        show("Menu (" + StartFlow.menuItems(main.getWindow().getDecorView()) + ")", main);
    }

    /** Several stations: the first genre and its first station, or the first of the plain list. */
    private Intent pickStation(Intent intent) throws Exception {
        MultistationActivity list = Robolectric.buildActivity(MultistationActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.multistation_listview);
        show("Station list", list);
        // Clicks the first row. If the genre switcher container is visible afterwards, the row was
        // a genre and a station selection activity has been started for a result.
        StartFlow.row(rows, 0).performClick();
        if (list.findViewById(R.id.multistation_switcher_container).getVisibility() == View.VISIBLE) {
            Intent selectIntent = StartFlow.startedForResult(list);
            SelectStationActivity select = Robolectric.buildActivity(SelectStationActivity.class, selectIntent).setup().get();
            show("Stations of the genre", select);
            StartFlow.row((ListView) select.findViewById(R.id.select_station_list), 0).performClick();
            // The selection's result code and intent are passed back to the list by hand through
            // receiveResult, as the system would do when the selection finishes.
            shadowOf(list).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        }
        // Picking a station shows a ProgressDialog, which is captured before the next activity is
        // followed.
        TestSupport.waitFor("the loading message", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 10000);
        show("Loading the station", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return StartFlow.started(list);
    }

    private void show(String title, Activity activity) throws Exception {
        show(title, activity.getWindow().getDecorView());
    }

    private void show(String title, View view) throws Exception {
        shot++;
        // Example: shot 5 titled "Main screen, first-start hints" becomes
        // 5-main-screen-first-start-hints.png. Any part from " (" on is cut, the rest is
        // lower-cased, and every run of non-letters becomes a dash, so "Menu (...)" gives just
        // "menu".
        String name = shot + "-" + title.replaceAll(" \\(.*", "").toLowerCase().replaceAll("[^a-z]+", "-") + ".png";
        // The bitmap takes the view's laid-out size, so the view must already be laid out, since
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + title + " ==");
        System.out.println("   shows: " + StartFlow.texts(view));
        System.out.println("   screenshot: " + file);
    }

    /** The build directory (target, or -Dbuild.dir) that the test config names. */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // android_resource_apk names a file inside the build directory, so that file's parent
        // folder is the directory.
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
