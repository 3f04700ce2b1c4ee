/*
 * Drives the car list, the new-car form and the category list through Robolectric, and checks both
 * the messages shown and what ends up in the database. Each test seeds data, starts Main, opens a
 * screen by clicking its button, then invokes context menu items by id and answers the dialogs
 * that follow. Database checks reopen the car's AutoMobilDB afterwards and close it again, so the
 * assertions see what the activities committed.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class CarsCategoriesTest extends AppTestBase {
    /**
     * Ids passed straight to onContextItemSelected, so they have to equal the ids the activities
     * give their Delete and Rename items, counted from Menu.FIRST.
     */
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int RENAME_ID = Menu.FIRST + 2;

    /**
     * Expects the latest alert's whole view to be an EditText, so it only suits text prompts; any
     * other dialog fails the cast. Pressing the positive button submits the typed text to the
     * activity's check.
     */
    private static void answer(String text) {
        AlertDialog dialog = latestAlert();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newCarRefusesEmptyExistingNameAndZeroMileage() {
        // The form is checked one fault at a time: empty name, then a name Golf already holds,
        // then a missing mileage. Each fix lets the next message show, in that order.
        storeGolf();
        Main main = startMain().get();
        CarsActivity cars = clickAndOpen(main, R.id.buttonCars, CarsActivity.class);
        NewCarActivity newCar = clickAndOpen(cars, R.id.addCar, NewCarActivity.class);
        click(newCar.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.EnterCarName), latestMessage());
        type(newCar, R.id.carName, "Golf");
        click(newCar.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.CarNameExists, "Golf"), latestMessage());
        type(newCar, R.id.carName, "Polo");
        click(newCar.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.EnterInitialMileage), latestMessage());
        ((android.widget.CheckBox) newCar.findViewById(R.id.checkBoxElectric)).setChecked(true);
        type(newCar, R.id.initialMileage, "5000");
        click(newCar.findViewById(R.id.okButton));
        assertTrue(newCar.isFinishing());

        // Opening the new car's database and listing the cars shows Polo was added next to Golf,
        // not in its place.
        AutoMobilDB db = openDb("Polo");
        assertEquals(Arrays.asList("Golf", "Polo"), db.getCars());
        assertTrue(db.isElectric());
        db.close();
    }

    @Test
    public void carsAreRenamedAndDeleted() {
        // Polo gets a record, a recurring cost and a reminder, so the later delete can be shown to
        // clear all three kinds.
        storeCar("Polo", record(day(2024, 1, 1), 500, 0, 0, null, null));
        AutoMobilDB db = openDb("Polo");
        db.addRecurringCost(new AMRecurringCost());
        db.addReminder(new AMReminder());
        db.close();
        storeGolf();
        ActivityController<Main> controller = startMain();
        CarsActivity cars = clickAndOpen(controller.get(), R.id.buttonCars, CarsActivity.class);
        ListView list = cars.getListView();
        // The rename and delete items below all target position 1, which this assertion pins to
        // Polo.
        assertEquals("Polo", list.getItemAtPosition(1));

        cars.onContextItemSelected(contextItem(RENAME_ID, list, 1));
        answer("");
        assertEquals(context.getString(R.string.EnterCarName), latestMessage());
        cars.onContextItemSelected(contextItem(RENAME_ID, list, 1));
        answer("Golf");
        assertEquals(context.getString(R.string.CarNameExists, "Golf"), latestMessage());
        cars.onContextItemSelected(contextItem(RENAME_ID, list, 1));
        answer("Polo"); // its own name is no duplicate
        // wasShown checks that the duplicate-name message never appeared, not just that it isn't
        // the latest one.
        assertFalse(wasShown(context.getString(R.string.CarNameExists, "Polo")));
        cars.onContextItemSelected(contextItem(RENAME_ID, list, 1));
        answer("Polo GTI");
        assertEquals("Polo GTI", list.getItemAtPosition(1));
        // Pausing and resuming Main makes it reload its title from the current car, which must now
        // carry the new name.
        controller.pause().resume();
        assertEquals("Polo GTI", controller.get().getTitle().toString());

        cars.onContextItemSelected(contextItem(DELETE_ID, list, 1));
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        db = openDb("Polo GTI");
        // Zero costs, reminders and records under the deleted name shows the delete left none of
        // its rows behind.
        assertEquals(0, db.getRecurringCosts(null).size() + db.getReminders(null).size() + db.getRecordCount(null));
        db.close();
        controller.pause().resume();
        // With its current car gone, Main falls back to the one car left.
        assertEquals("Golf", controller.get().getTitle().toString());
    }

    @Test
    public void categoriesAreRenamedDeletedOrMovedToUnfiled() {
        storeGolf();
        AutoMobilDB db = openDb("Golf");
        AMRecurringCost insurance = new AMRecurringCost();
        insurance.cost = 300;
        insurance.category = "Insurance";
        db.addRecurringCost(insurance);
        db.close();
        CategoriesActivity categories = clickAndOpen(startMain().get(), R.id.buttonCategories, CategoriesActivity.class);
        ListView list = categories.getListView();
        // Three categories are listed before any change; row 0 is renamed and row 1 is deleted
        // twice below.
        assertEquals(3, list.getAdapter().getCount());

        categories.onContextItemSelected(contextItem(RENAME_ID, list, 0));
        answer("");
        assertEquals(context.getString(R.string.EnterCategoryName), latestMessage());
        categories.onContextItemSelected(contextItem(RENAME_ID, list, 0));
        answer("Petrol");

        // Positive and neutral are the two answers to the delete prompt. The second delete targets
        // whatever moved up to row 1. Together they leave one record fewer (4 to 3) and the
        // recurring cost with an empty category, as checked below.
        categories.onContextItemSelected(contextItem(DELETE_ID, list, 1));
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        categories.onContextItemSelected(contextItem(DELETE_ID, list, 1));
        clickButton(latestAlert(), DialogInterface.BUTTON_NEUTRAL);

        db = openDb("Golf");
        assertEquals(Arrays.asList("Petrol"), db.getCategories());
        assertEquals(3, db.getRecordCount(null));
        assertEquals("", db.getRecurringCosts(null).get(0).getCategory());
        db.close();
        // The screen stays open after its list changes, so further edits can follow.
        assertFalse(categories.isFinishing());
    }
}
