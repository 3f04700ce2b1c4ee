/*
 * Drives the recurring-cost and reminder screens end to end. Each goes from the list screen's
 * insert menu to the edit screen, through validation messages and date pickers, to saving. The
 * tests then read the database back, re-edit an entry from the list, and delete it through the
 * context menu. The pickDate helpers turn a focus on a date field into a chosen date and are
 * shared with other tests. The list screens are refreshed by calling onResume directly after each
 * edit.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RecurrRemindersTest extends AppTestBase {
    /**
     * These menu ids are passed to clickMenuItem and contextItem and must equal the ids the list
     * screens use.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;

    /** Focuses a date field and picks the date in the picker that opens. */
    static void pickDate(Activity activity, int fieldId, int year, int month, int dayOfMonth) {
        // The test relies on focusing a date field to open its picker. The idle call lets the
        // dialog appear before it is read.
        activity.findViewById(fieldId).requestFocus();
        idle();
        pickInOpenPicker(year, month, dayOfMonth);
    }

    static void pickInOpenPicker(int year, int month, int dayOfMonth) {
        // The most recent dialog must be a DatePickerDialog, or this cast throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months come in as 1 to 12 and DatePicker counts from 0, hence the minus one; for example
        // 12 becomes 11 for December.
        picker.updateDate(year, month - 1, dayOfMonth);
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void recurringCostsAreCheckedAddedEditedFilteredAndDeleted() {
        storeGolf();
        RecurrCostsListActivity list = clickAndOpen(startMain().get(), R.id.buttonRecurrCosts,
                RecurrCostsListActivity.class);
        shadowOf(list).clickMenuItem(INSERT_ID);
        RecurrCostActivity cost = openStarted(list, RecurrCostActivity.class);
        // An empty form must be refused with the EnterCost message.
        click(cost.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.EnterCost), latestMessage());

        pickDate(cost, R.id.editDate, 2024, 1, 1);
        pickDate(cost, R.id.editDateTo, 2023, 12, 31);
        type(cost, R.id.editCost, "300");
        type(cost, R.id.editCategory, "Insurance");
        click(cost.findViewById(R.id.okButton));
        // An end date of 2023-12-31 before the start of 2024-01-01 is refused. The picker that
        // stays open is answered directly below without refocusing.
        assertTrue(wasShown(context.getString(R.string.WrongEndDate)));
        pickInOpenPicker(2025, 12, 31); // what was typed stays
        ((Spinner) cost.findViewById(R.id.spinnerInterval)).setSelection(0);
        click(cost.findViewById(R.id.okButton));
        assertTrue(cost.isFinishing());

        // Calling onResume directly reloads the list after the edit screen finished.
        list.onResume();
        idle();
        ListView listView = list.getListView();
        assertEquals(1, listView.getAdapter().getCount());
        listView.performItemClick(null, 0, 0);
        RecurrCostActivity edit = openStarted(list, RecurrCostActivity.class);
        type(edit, R.id.editCost, "350");
        click(edit.findViewById(R.id.okButton));
        AutoMobilDB db = openDb("Golf");
        AMRecurringCost stored = db.getRecurringCosts(null).get(0);
        db.close();
        assertEquals(350, stored.cost, 0.001);
        assertEquals(AMRecurringCost.Interval.MONTHLY, stored.getInterval());
        // Monthly from 2024-01-01 to 2025-12-31 falls due on 24 first-of-month dates, so 24 times
        // 350 is 8400.
        assertEquals(24 * 350, stored.totalCostForTimeSpan(day(2024, 1, 1), day(2025, 12, 31)), 0.001);

        Spinner categories = (Spinner) list.findViewById(R.id.spinnerCategories);
        // The cost is stored under Insurance. Category position 1 is expected to hide it and
        // position 3 to show it again.
        categories.setSelection(1);
        idle();
        assertEquals(0, listView.getAdapter().getCount());
        categories.setSelection(3);
        idle();
        assertEquals(1, listView.getAdapter().getCount());
        list.onContextItemSelected(contextItem(DELETE_ID, listView, 0));
        assertEquals(0, listView.getAdapter().getCount());
    }

    @Test
    public void remindersAreCheckedAddedEditedAndDeleted() {
        storeGolf();
        RemindersListActivity list = clickAndOpen(startMain().get(), R.id.buttonReminders,
                RemindersListActivity.class);
        shadowOf(list).clickMenuItem(INSERT_ID);
        ReminderActivity reminder = openStarted(list, ReminderActivity.class);
        ((Spinner) reminder.findViewById(R.id.spinnerType)).setSelection(1);
        idle();
        assertFalse(reminder.findViewById(R.id.TableRowDate).isShown());
        type(reminder, R.id.editMileage, "15000");
        ((CheckBox) reminder.findViewById(R.id.CheckBoxRepeat)).setChecked(true);
        // A repeat distance of 0 must be refused with NonZeroValue before anything is stored.
        type(reminder, R.id.editRepeatMileage, "0");
        click(reminder.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.NonZeroValue), latestMessage());
        type(reminder, R.id.editRepeatMileage, "5000");
        type(reminder, R.id.editNote, "tyres");
        click(reminder.findViewById(R.id.okButton));
        assertTrue(reminder.isFinishing());

        AutoMobilDB db = openDb("Golf");
        AMReminder stored = db.getReminders(null).get(0);
        assertTrue(stored.isMileageReminder() && stored.isRepeat() && !stored.isDaysReminder());
        assertEquals(5000, stored.intervalmileage, 0.001);
        // The reminder at 15000 is not yet due for the stored car.
        assertFalse(stored.isDue(db));
        db.close();

        list.onResume();
        idle();
        ListView listView = list.getListView();
        listView.performItemClick(null, 0, 0);
        ReminderActivity edit = openStarted(list, ReminderActivity.class);
        ((Spinner) edit.findViewById(R.id.spinnerType)).setSelection(2);
        idle();
        type(edit, R.id.editNote, "tyres and oil");
        pickDate(edit, R.id.editDate, 2025, 6, 1); // what was chosen and typed stays
        click(edit.findViewById(R.id.okButton));
        db = openDb("Golf");
        stored = db.getReminders(null).get(0);
        db.close();
        assertTrue(stored.isMileageReminder() && stored.isDaysReminder());
        assertEquals("tyres and oil", stored.note);
        assertEquals(day(2025, 6, 1), stored.date);

        list.onResume();
        idle();
        // Refreshed first, so the list holds the edited entry at position 0 for the context
        // delete.
        list.onContextItemSelected(contextItem(DELETE_ID, listView, 0));
        assertEquals(0, listView.getAdapter().getCount());
    }
}
