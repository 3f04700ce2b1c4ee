package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Prefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Shared steps of the app's tests: a British locale (km, l, GBP, consumption), data arranged in
 * the database, Main started and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;

    @Before
    public void setUpApp() throws Exception {
        Locale.setDefault(Locale.UK);
        context = RuntimeEnvironment.getApplication();
        Main.prefs = new Prefs(context);
        Field dismissed = Main.class.getDeclaredField("dismissedReminders");
        dismissed.setAccessible(true);
        ((Collection<?>) dismissed.get(null)).clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals("condition reached", true, condition.call());
    }

    protected AutoMobilDB openDb(String car) {
        AutoMobilDB db = new AutoMobilDB(context);
        db.open(car);
        return db;
    }

    protected static Date day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, dayOfMonth);
        return cal.getTime();
    }

    protected static AMRecord record(Date date, double mileage, double refill, double cost, String category,
                                     String note) {
        AMRecord rec = new AMRecord();
        rec.date = date;
        rec.mileage = mileage;
        rec.refill = refill;
        rec.cost = cost;
        rec.category = category;
        rec.note = note;
        return rec;
    }

    /** Stores records for a car and selects it. */
    protected void storeCar(String car, AMRecord... records) {
        AutoMobilDB db = openDb(car);
        for (AMRecord rec : records)
            db.addRecord(rec);
        db.close();
        Main.prefs.setCar(car);
    }

    /** A car with a start record and three full refills, one of them filed under "Service". */
    protected void storeGolf() {
        storeCar("Golf",
                record(day(2024, 1, 5), 10000, 0, 0, null, null),
                record(day(2024, 2, 10), 10500, 40, 60, "Fuel", "Shell"),
                record(day(2024, 3, 12), 11000, 35, 52.5, "Fuel", "Aral"),
                record(day(2024, 3, 20), 11200, 0, 120, "Service", "oil change"));
    }

    protected ActivityController<Main> startMain() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        return main;
    }

    /** Clicks a view and opens the activity that the click started. */
    protected <T extends Activity> T clickAndOpen(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        return openStarted(from, expected);
    }

    protected <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String latestMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Whether any dialog shown so far carried the message. */
    protected static boolean wasShown(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return true;
        return false;
    }

    protected static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** A context menu item as a long press on the given list row hands it over. */
    protected static RoboMenuItem contextItem(int itemId, AdapterView<?> list, int position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }
}
