/*
 * Checks the log list: which items each row shows, and the column choice that persists between
 * openings. Further tests cover narrowing by search text and by the category spinner, editing a
 * record in a dialog by tapping its row, deleting by the context menu, and keeping the edit dialog
 * across recreation. Rows are built straight from the adapter, so rows that were never laid out
 * can be checked too.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LogActivityTest extends AppTestBase {

    private LogActivity openLog() {
        return clickAndOpen(startMain().get(), R.id.buttonLog, LogActivity.class);
    }

    private static View row(LogActivity log, int position) {
        ListView list = log.getListView();
        // A null convertView makes the adapter build a fresh view each call, so the row reflects
        // current data and settings.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void rowsShowTheChosenItemsAndTheChoiceIsKept() {
        storeGolf();
        LogActivity log = openLog();
        assertEquals(4, log.getListView().getAdapter().getCount());
        View third = row(log, 2);
        assertEquals("12/03/2024", text(third, R.id.logDate));
        assertEquals("11,000 km", text(third, R.id.logItem0));
        assertEquals("7 l", text(third, R.id.logItem3));

        // This menu item opens the chooser for a row item. Picking TRIP puts each row's trip into
        // logItem1, e.g. 500 km for rows 1 and 2.
        shadowOf(log).clickMenuItem(Menu.FIRST + 2 + 1);
        shadowOf(latestAlert()).clickOnItem(LogActivity.LogItemType.TRIP.ordinal());
        assertEquals("500 km", text(row(log, 2), R.id.logItem1));
        assertEquals("500 km", text(row(log, 1), R.id.logItem1));

        // A fresh log shows TRIP still chosen, so the choice is saved, not kept in the activity.
        LogActivity again = openLog();
        assertEquals("500 km", text(row(again, 2), R.id.logItem1));
    }

    @Test
    public void searchTextAndCategoryNarrowTheList() {
        storeGolf();
        LogActivity log = openLog();
        type(log, R.id.searchText, "ral");
        assertEquals(1, log.getListView().getAdapter().getCount());
        // Clearing the text brings back the full list before the category filter is tried alone.
        type(log, R.id.searchText, "");

        Spinner categories = (Spinner) log.getSupportActionBar().getCustomView();
        assertEquals("Service", categories.getItemAtPosition(2));
        categories.setSelection(2);
        // Running the looper lets the spinner's selection listener fire and refilter the list.
        idle();
        assertEquals(1, log.getListView().getAdapter().getCount());
        assertEquals("£120.00", text(row(log, 0), R.id.logItem2));
    }

    @Test
    public void tapEditsTheRecordInTheDialogAndLongPressDeletes() {
        storeGolf();
        LogActivity log = openLog();
        ListView list = log.getListView();
        // Tapping row 3 opens the edit dialog for that record; the changed cost shows in the row
        // after saving.
        list.performItemClick(row(log, 3), 3, list.getItemIdAtPosition(3));
        idle();
        AlertDialog dialog = latestAlert();
        ((android.widget.TextView) dialog.findViewById(R.id.editCost)).setText("130");
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("£130.00", text(row(log, 3), R.id.logItem2));

        // Menu.FIRST + 1 is the log's Delete item; the list shrinks from 4 to 3.
        log.onContextItemSelected(contextItem(Menu.FIRST + 1, list, 3));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void theEditDialogKeepsItsRecordWhenTheScreenIsRecreated() {
        storeGolf();
        startMain();
        // Main is started first so the car is loaded before the log is built directly.
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        idle();
        ListView list = controller.get().getListView();
        list.performItemClick(row(controller.get(), 3), 3, list.getItemIdAtPosition(3));
        idle();
        // Recreating while the dialog is open must rebuild it for the same record. It shows
        // 120.00, and saving updates that record rather than adding one, so the count stays 4.
        controller.recreate();
        idle();
        AlertDialog dialog = latestAlert();
        assertEquals("120.00", ((android.widget.TextView) dialog.findViewById(R.id.editCost)).getText().toString());
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, controller.get().getListView().getAdapter().getCount());
    }
}
