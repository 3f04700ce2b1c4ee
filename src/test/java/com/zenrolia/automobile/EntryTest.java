/*
 * Exercises the entry form. This covers the fields it derives (trip from odometer, cost from
 * refill and price, consumption), mileage limits set by neighbouring records, the refill-flag
 * button, picking a category, units chosen in settings, the on-screen number keypad, and the
 * decimal separator in a comma locale. Most tests seed Golf, open EntryActivity from Main, type
 * into fields and save with the Menu.FIRST item. Saved values are then read back through records.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AutoMobilDB;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

public class EntryTest extends AppTestBase {

    private EntryActivity openEntry() {
        return clickAndOpen(startMain().get(), R.id.buttonAdd, EntryActivity.class);
    }

    /**
     * Closes the database before returning, so callers can chain from openDb without leaving a
     * handle open; the returned list is used after the close.
     */
    private static List<AMRecord> records(AutoMobilDB db) {
        List<AMRecord> list = db.getRecords(null);
        db.close();
        return list;
    }

    @Test
    public void addsARecordWithCostComputedFromRefillAndPrice() {
        storeGolf();
        EntryActivity entry = openEntry();
        type(entry, R.id.editMileage, "11600");
        assertEquals("600", text(entry.getWindow().getDecorView(), R.id.editTrip));
        // Cost is refill × price: 40 × 1.5 = 60.00. Consumption is refill per 100 of trip: 40 /
        // 600 × 100 ≈ 6.67 l/100km.
        type(entry, R.id.editRefill, "40");
        type(entry, R.id.editFuelPrice, "1.5");
        assertEquals("60.00", text(entry.getWindow().getDecorView(), R.id.editCost));
        assertEquals("6.67", text(entry.getWindow().getDecorView(), R.id.textViewMPG));
        assertEquals("l/100km", text(entry.getWindow().getDecorView(), R.id.textViewMPGLabel));

        // The save item reports handled, finishes the form with RESULT_OK, and appends the record
        // after Golf's four.
        assertTrue(shadowOf(entry).clickMenuItem(Menu.FIRST));
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        AMRecord saved = records(openDb("Golf")).get(4);
        assertEquals(11600, saved.mileage, 0.01);
        assertEquals(40, saved.refill, 0.01);
        assertEquals(60, saved.cost, 0.01);
    }

    @Test
    public void tripFillsTheOdometerAndMileageOutsideTheDatesRecordsIsRefused() {
        storeGolf();
        EntryActivity entry = openEntry();
        // A typed trip fills the odometer from the last mileage: 11,000 + 250 = 11,250, with digit
        // grouping.
        type(entry, R.id.editTrip, "250");
        assertEquals("11,250", text(entry.getWindow().getDecorView(), R.id.editMileage));

        type(entry, R.id.editMileage, "10900");
        // 10900 is below the 11,200 floor for the default date, so the save is refused and the
        // form stays open.
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        assertFalse(entry.isFinishing());
        assertEquals(context.getString(R.string.MinimumMileage, "11,200"), latestMessage());

        // Moving the date back to 15 March makes 11,200 a ceiling instead, so the bound comes from
        // the records on either side of the chosen date. Nothing is saved by either attempt, so
        // the count stays 4.
        RecurrRemindersTest.pickDate(entry, R.id.editDate, 2024, 3, 15);
        assertEquals("15/03/2024", text(entry.getWindow().getDecorView(), R.id.editDate));
        type(entry, R.id.editMileage, "11300");
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        assertEquals(context.getString(R.string.MaximumMileage, "11,200"), latestMessage());
        assertFalse(entry.isFinishing());
        assertEquals(4, records(openDb("Golf")).size());
    }

    @Test
    public void refillFlagCyclesAndCategoryIsPicked() {
        storeGolf();
        EntryActivity entry = openEntry();
        View form = entry.getWindow().getDecorView();
        type(entry, R.id.editMileage, "11600");
        type(entry, R.id.editRefill, "20");
        View flag = form.findViewById(R.id.buttonRefillFlag);
        // The button cycles partial, forgotten, full; the fourth click lands on partial again,
        // which the saved record confirms.
        click(flag);
        assertEquals(context.getString(R.string.PartialRefill), text(form, R.id.buttonRefillFlag));
        click(flag);
        assertEquals(context.getString(R.string.ForgottenRefill), text(form, R.id.buttonRefillFlag));
        click(flag);
        assertEquals(context.getString(R.string.FullRefill), text(form, R.id.buttonRefillFlag));
        click(flag);

        click(form.findViewById(R.id.buttonCategory));
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals("Service", text(form, R.id.editCategory));
        shadowOf(entry).clickMenuItem(Menu.FIRST);

        AMRecord saved = records(openDb("Golf")).get(4);
        assertTrue(saved.isPartialRefill());
        assertEquals("Service", saved.category);
    }

    @Test
    public void unitsChosenInSettingsShowInTheForm() {
        // A single metric record of 16090 km and 37.85 l. After switching to miles the form shows
        // 16090 / 1.609 ≈ 10,000 mi.
        storeCar("Golf", record(day(2024, 1, 5), 16090, 37.85, 60, null, null));
        Main main = startMain().get();
        PreferenceActivity settings = clickAndOpen(main, R.id.buttonSettings, SettingsActivity.class);
        ((ListPreference) settings.findPreference("distanceunit")).setValue("mi");
        ((ListPreference) settings.findPreference("refillunit")).setValue("gal");

        EntryActivity entry = clickAndOpen(main, R.id.buttonAdd, EntryActivity.class);
        View form = entry.getWindow().getDecorView();
        assertEquals("mi", text(form, R.id.labelOdometer));
        assertEquals("gal", text(form, R.id.labelRefill));
        assertEquals("10,000", text(form, R.id.editMileage));
        type(entry, R.id.editMileage, "10100");
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        // The typed 10100 mi is stored in km: 10100 × 1.609 = 16250.9.
        assertEquals(16250.9, records(openDb("Golf")).get(1).mileage, 0.01);
    }

    @Test
    public void numberKeypadTypesIntoTheFocusedField() {
        storeGolf();
        // The preference is written before the form opens, because the form decides on showing the
        // keypad when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("numkeyboard", true).commit();
        EntryActivity entry = openEntry();
        View form = entry.getWindow().getDecorView();
        NumKeyboardView keypad = (NumKeyboardView) form.findViewById(R.id.numkeyboard);
        EditText refill = (EditText) form.findViewById(R.id.editRefill);
        refill.requestFocus();
        refill.setText("");
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Minus is hidden while the refill field has focus and shown for the cost field, so only
        // cost can be typed negative.
        assertEquals(View.GONE, keypad.findViewById(R.id.ButtonMinus).getVisibility());
        // Keys 4, 2, dot, 5 type "42.5"; Del then removes only the last character.
        for (int key : new int[] {R.id.Button04, R.id.Button02, R.id.ButtonDot, R.id.Button05})
            click(keypad.findViewById(key));
        assertEquals("42.5", refill.getText().toString());
        click(keypad.findViewById(R.id.ButtonDel));
        assertEquals("42.", refill.getText().toString());

        EditText cost = (EditText) form.findViewById(R.id.editCost);
        cost.requestFocus();
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.ButtonMinus).getVisibility());
        click(keypad.findViewById(R.id.ButtonMinus));
        assertTrue(cost.getText().toString().startsWith("-"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void typedPeriodBecomesCommaInACommaLocale() {
        // The default Locale is set alongside the resource qualifier, so Java number formatting is
        // German too.
        Locale.setDefault(Locale.GERMANY);
        storeGolf();
        EntryActivity entry = openEntry();
        EditText refill = (EditText) entry.findViewById(R.id.editRefill);
        refill.setText("4");
        // The period is inserted as a separate edit, so the field's input handling has to swap it
        // for a comma: 4, then ".", then 5 reads "4,5".
        refill.getText().insert(1, ".");
        refill.getText().insert(2, "5");
        assertEquals("4,5", refill.getText().toString());
    }
}
