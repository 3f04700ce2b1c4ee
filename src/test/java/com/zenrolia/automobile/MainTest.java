/*
 * Drives Main as an Android start would, through the AppTestBase helpers. It checks which car Main
 * opens on, and asks for a new car when none is stored. It checks that due reminders appear as
 * dialogs one at a time and that confirming them advances or deletes them. It also checks the nag
 * on every fifth start and that each main button opens its screen. Each test builds its state in
 * the database before Main starts, so what Main shows at startup depends on that order.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

public class MainTest extends AppTestBase {

    @Test
    public void startsOnTheSelectedCarOrAsksForOne() {
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        // With no car stored, Main is expected to open NewCarActivity for a result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewCarActivity.class.getName(), asked.intent.getComponent().getClassName());
        // This consumes the plain-start record of the same request, so the later assertNull sees
        // only what the second Main starts.
        shadowOf(main).getNextStartedActivity();

        NewCarActivity newCar = org.robolectric.Robolectric.buildActivity(NewCarActivity.class, asked.intent).setup().get();
        type(newCar, R.id.carName, "Golf");
        type(newCar, R.id.initialMileage, "12000");
        click(newCar.findViewById(R.id.okButton));
        assertTrue(newCar.isFinishing());
        // The result and intent of NewCarActivity are handed back by hand, as Robolectric does not
        // route them. The pause and resume that follow let Main show the new car's title.
        shadowOf(main).receiveResult(asked.intent, shadowOf(newCar).getResultCode(), shadowOf(newCar).getResultIntent());
        controller.pause().resume();
        assertEquals("Golf", main.getTitle().toString());

        // A stored car makes a fresh Main open straight on it, with no new-car request.
        storeCar("Polo", record(day(2024, 1, 1), 500, 0, 0, null, null));
        Main second = startMain().get();
        assertEquals("Polo", second.getTitle().toString());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void dueRemindersShowOneAfterTheOther() {
        storeGolf();
        AutoMobilDB db = openDb("Golf");
        AMReminder repeating = new AMReminder();
        // A start date in the past with a 30-day repeat makes this reminder due at once. Answering
        // it must move it forward rather than delete it.
        repeating.date = day(2024, 1, 1);
        repeating.setRepeat(true);
        repeating.intervaldays = 30;
        repeating.note = "inspection";
        db.addReminder(repeating);
        AMReminder byMileage = new AMReminder();
        byMileage.setDaysReminder(false);
        byMileage.setMileageReminder(true);
        byMileage.mileage = 11000;
        byMileage.note = "tyres";
        db.addReminder(byMileage);
        db.close();

        startMain();
        AlertDialog dialog = latestAlert();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.TextReminder).endsWith("inspection"));
        // Confirming the repeating reminder advances it by its interval. A new date later than
        // today plus 29 days proves it moved about 30 days and not one.
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);

        db = openDb("Golf");
        Calendar in30 = Calendar.getInstance();
        in30.add(Calendar.DATE, 29);
        assertTrue(db.getReminders(null).get(0).date.after(in30.getTime()));
        db.close();

        // The second due reminder appears only after the first is answered, which makes the
        // dialogs sequential rather than stacked.
        dialog = latestAlert();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.TextReminder).endsWith("tyres"));
        clickButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestAlert().isShowing());

        // Clearing the recorded dialogs makes the assertNull below mean that this start showed no
        // reminder at all.
        ShadowAlertDialog.reset();
        startMain();
        assertNull(latestAlert());
    }

    @Test
    public void confirmingAOneOffReminderDeletesIt() {
        storeGolf();
        AutoMobilDB db = openDb("Golf");
        AMReminder once = new AMReminder();
        // The current time makes the reminder due. Without a repeat, confirming it removes it
        // instead of advancing it.
        once.date = new Date();
        once.note = "wash";
        db.addReminder(once);
        db.close();

        startMain();
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        db = openDb("Golf");
        assertEquals(0, db.getReminders(null).size());
        db.close();
    }

    @Test
    public void everyFifthStartNags() {
        storeGolf();
        for (int start = 1; start <= 5; start++) {
            // Reset on each pass, so latestAlert reflects only the current start: starts one to
            // four must show nothing and the fifth shows the regnag message.
            ShadowAlertDialog.reset();
            startMain();
            AlertDialog nag = latestAlert();
            if (start < 5)
                assertNull(nag);
            else
                assertEquals(context.getString(R.string.regnag), shadowOf(nag).getMessage().toString());
        }
    }

    @Test
    public void mainReachesEveryScreen() {
        storeGolf();
        Main main = startMain().get();
        // buttons and screens are parallel arrays. Index i pairs a button with the activity it
        // must open, so both need the same length and order.
        int[] buttons = {R.id.buttonAdd, R.id.buttonLog, R.id.buttonStats, R.id.buttonChart, R.id.buttonRecurrCosts,
                R.id.buttonReminders, R.id.buttonCars, R.id.buttonCategories, R.id.buttonCurrencies,
                R.id.buttonSettings, R.id.buttonRegister};
        Class<?>[] screens = {EntryActivity.class, LogActivity.class, StatsActivity.class, ChartActivity.class,
                RecurrCostsListActivity.class, RemindersListActivity.class, CarsActivity.class,
                CategoriesActivity.class, CurrencyActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = clickAndOpen(main, buttons[i], (Class<Activity>) screens[i]);
            assertFalse(screen.isFinishing());
        }
        // No start may be left queued once every click has been matched to its screen.
        Intent none = shadowOf(main).getNextStartedActivity();
        assertNull(none);
    }
}
