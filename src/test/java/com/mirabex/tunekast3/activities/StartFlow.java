/*
 * Collects the user steps that the start tests share: launching the splash and answering its
 * location question, following the intent each screen starts, picking a station through
 * SelectStationActivity, and waiting until MainActivity shows its menu and now playing.
 * Robolectric records started activities instead of launching them, so each helper takes the
 * intent from the activity's shadow and builds the next screen by hand, and answers go back with
 * receiveResult. The text helpers walk the view tree depth-first and join the texts with " | ",
 * the form every assertion in the start tests compares against.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** The steps a user takes through the start screens, shared by the start tests and StartApp. */
public final class StartFlow {

    /** Loading a station (profile, splash, now playing, ticker, menu and its images) takes this at most. */
    public static final long LOAD_TIMEOUT = 120000;

    /**
     * Only static helpers; no instances.
     */
    private StartFlow() {
    }

    /** Launches the app at its launcher and answers the first-run location question. */
    public static SplashActivity launch(boolean allowLocation) {
        // A null intent makes Robolectric use the activity's default launcher intent.
        return launch(null, allowLocation).get();
    }

    /** Launches the app with the intent (null: the launcher's) and answers the first-run location question. */
    public static ActivityController<SplashActivity> launch(Intent intent, boolean allowLocation) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The question is asked only on the first run, so later launches find no dialog or an old
        // one no longer showing, and nothing is clicked.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        if (consent != null && consent.isShowing()) {
            consent.getButton(allowLocation ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        return splash;
    }

    /**
     * Launches the app with the intent (null: the launcher's), answers "no" to the location
     * question, and hands over from the splash to the main screen in Android's order: the splash
     * paused, the main screen created and resumed (frame by frame from here), the splash stopped
     * and destroyed.
     */
    public static ActivityController<MainActivity> toMain(Intent launch) {
        ActivityController<SplashActivity> splash = launch(launch, false);
        // Takes the splash's intent before pausing it, in the order Android would start the main
        // screen.
        Intent next = started(splash.get());
        splash.pause();
        TestSupport.frameByFrame();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The splash stops only after the main screen is set up, as the old screen stops only once
        // the new one is visible.
        splash.stop().destroy();
        return main;
    }

    /** Waits until the activity starts another screen and gives its intent. */
    public static Intent started(Activity from) {
        // peek leaves the recorded intent in place while polling; the get below takes it, so the
        // next call waits for the following start.
        TestSupport.waitFor("a screen started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null, LOAD_TIMEOUT);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The screen the activity started for a result. */
    public static Intent startedForResult(Activity from) {
        started(from);
        // started() took the intent from the plain queue of started activities; the shadow also
        // keeps a separate for-result queue, read here so that its intent can be handed back with
        // receiveResult.
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    /**
     * On the station list: taps the genre (or city) row, then the station row in
     * SelectStationActivity, whose answer goes back to the list.
     */
    public static void pick(MultistationActivity list, int row, int stationRow) {
        // The genre or city row starts SelectStationActivity for a result.
        row((ListView) list.findViewById(R.id.multistation_listview), row).performClick();
        Intent intent = startedForResult(list);
        SelectStationActivity select = Robolectric.buildActivity(SelectStationActivity.class, intent).setup().get();
        row((ListView) select.findViewById(R.id.select_station_list), stationRow).performClick();
        // Delivers the chosen station's result to the list's onActivityResult, which goes on to
        // load the station and start the main screen.
        shadowOf(list).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Builds the started MainActivity (frame by frame from here) and waits for its menu (without the ad) and now playing. */
    public static MainActivity main(Intent intent) {
        return main(Robolectric.buildActivity(MainActivity.class, intent));
    }

    public static MainActivity main(ActivityController<MainActivity> controller) {
        // Switches timing before setup so that creating the main screen and everything after it
        // run frame by frame.
        TestSupport.frameByFrame();
        return loaded(controller.setup().get());
    }

    /** Waits until the main screen shows its menu (without the ad) and now playing. */
    public static MainActivity loaded(MainActivity main) {
        View root = main.getWindow().getDecorView();
        View nowPlaying = main.findViewById(R.id.currentMasterViewSwitcher);
        // the menu is built, then (the ad slot stays empty) built again without the ad
        TestSupport.waitFor("menu and now playing", () -> menuItems(root).length() > 0
                && !(Boolean) ReflectionHelpers.getField(main.getMenuController(), "withAd") && texts(nowPlaying).length() > 0, LOAD_TIMEOUT);
        return main;
    }

    /**
     * Waits until the main screen's now-playing card shows the station's name over a song (its
     * lines take turns) and gives what it shows.
     */
    public static String onAir(MainActivity main, String station) {
        View card = main.findViewById(R.id.currentMasterViewSwitcher);
        // Matches the quoted station name, then " | " and at least one more text, so a card
        // showing only the name, or another line first, does not count.
        TestSupport.waitFor(station + " on the now-playing card", () -> texts(card).matches(Pattern.quote(station) + " \\| .+"), 30000);
        return texts(card);
    }

    /** What a tap on the main screen's menu button of that name sends (MenuController.clickedButton). */
    public static void tapMenu(MainActivity main, String name) {
        // The screen and view extras are left empty, as the tests need only the name to reach the
        // button's action.
        main.sendBroadcast(new Intent(MenuController.ACTION_MENU_ITEM_CLICKED).putExtra(MenuController.EXTRAS_MENU_ITEM, name)
                .putExtra("nxt_scrn_url", "").putExtra("nxt_scrn_title", name).putExtra("view_type", ""));
    }

    /** The row of a list as the user sees it. */
    public static View row(ListView list, int position) {
        // Robolectric does not lay out adapter rows by itself; populateItems creates them so that
        // getChildAt finds them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** The texts of a list's rows. */
    public static String rows(ListView list) {
        shadowOf(list).populateItems();
        return texts(list);
    }

    /** The visible texts of a screen, one " | " apart. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, false);
        return out.toString();
    }

    /** The names of the menu's buttons (shown when the menu is open). */
    public static String menuItems(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, true);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out, boolean menu) {
        // The text walk skips invisible views and their children; the menu walk does not, so menu
        // names are read whether or not the menu is open.
        if (!menu && view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        // Menu buttons carry their MenuItem as the view tag, and its name is taken rather than any
        // text the button shows.
        if (menu && view.getTag() instanceof MenuItem) {
            text = ((MenuItem) view.getTag()).getName();
        } else if (!menu && view instanceof TextView) {
            text = ((TextView) view).getText();
        }
        // Empty texts are skipped, and the separator goes only between entries, so "A | B" never
        // gains leading or doubled bars.
        if (text != null && text.length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(text);
        }
        // Children are walked in index order, depth-first, so the output follows the layout's
        // order on screen.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, menu);
            }
        }
    }
}
