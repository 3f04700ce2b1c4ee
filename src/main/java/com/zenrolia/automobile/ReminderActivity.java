/*
 * Edits one reminder for the current car, either loaded by the id passed under RECORDID or created
 * fresh, and writes it back on OK. onCreate opens the car's database and wires the fields, then
 * updateFields copies the record into them. saveAndValidateFields copies them back and returns
 * false to keep the screen open on a bad repeat interval. The type spinner decides which of the
 * date and mileage rows are visible and which triggers are set, and the date can only be changed
 * through a date picker dialog. The database stays open until onDestroy.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.util.MessageDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReminderActivity extends AppCompatActivity
{
    private EditText editDate, editNote;
    private AutoCompleteTextView editCategory;
    private CheckBox repeatCheckbox;
    private Spinner spinnerType;
    private EditText editMileage;
    private EditText editRepeatMileage;
    private EditText editRepeatDays;
    private AutoMobilDB amdb;
    /**
     * The record being edited; id 0 means it has not been stored yet, which makes OK add it
     * instead of updating it.
     */
    private AMReminder rec;
    public final static String RECORDID = "RECORDID";
    /**
     * The open date picker, or null; it keeps repeated focus events from opening a second picker
     * and is cleared when the picker is dismissed.
     */
    private DatePickerDialog dlg;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminderentry);

        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());
        setTitle(amdb.getCar());

        int recordId = 0;
        if (savedInstanceState != null)
        {
            recordId = savedInstanceState.getInt(RECORDID);
        }

        // The id from restored state wins; the intent extra is read only when that gave 0, and 0
        // from both means a new reminder.
        if (recordId == 0 && getIntent() != null && getIntent().getExtras() != null)
            recordId = getIntent().getExtras().getInt(RECORDID);

        if (recordId != 0)
            rec = amdb.getReminder(recordId);
        // If getReminder returns null for the id, editing starts from a blank reminder instead.
        if (rec == null)
            rec = new AMReminder();

        editDate = (EditText) this.findViewById(R.id.editDate);
        editDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    showDatePicker();
            }
        });
        // Without a key listener the date can only be set through the picker that opens on focus.
        editDate.setKeyListener(null);  // disable keyboard
        editMileage = (EditText) this.findViewById(R.id.editMileage);

        spinnerType = (Spinner) this.findViewById(R.id.spinnerType);
        // Item order matters: position 0 is by date, 1 by mileage and 2 both, and this listener,
        // updateFields and saveAndValidateFields all rely on it.
        String[] types = {getString(R.string.ByDate), getString(R.string.ByMileage),
                getString(R.string.ByDateMileage)};
        spinnerType.setPrompt(getString(R.string.Type));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // ArrayAdapter ids equal positions, so id 2, for example, shows both the mileage
                // and the date rows.
                boolean byMileage = id == 1 || id == 2;
                boolean byDay = id == 0 || id == 2;
                findViewById(R.id.TableRowMileage).setVisibility(byMileage ? View.VISIBLE : View.GONE);
                findViewById(R.id.RepeatMileage).setVisibility(byMileage ? View.VISIBLE : View.GONE);
                findViewById(R.id.TableRowDate).setVisibility(byDay ? View.VISIBLE : View.GONE);
                findViewById(R.id.RepeatDays).setVisibility(byDay ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        repeatCheckbox = (CheckBox) this.findViewById(R.id.CheckBoxRepeat);
        repeatCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                findViewById(R.id.editRepeatDays).setEnabled(isChecked);
                findViewById(R.id.editRepeatMileage).setEnabled(isChecked);
            }
        });
        // The initial enabled state follows the stored record, since setChecked in updateFields
        // only calls the listener when the checked state actually changes.
        findViewById(R.id.editRepeatDays).setEnabled(rec.isRepeat());
        findViewById(R.id.editRepeatMileage).setEnabled(rec.isRepeat());
        editRepeatDays = (EditText) this.findViewById(R.id.editRepeatDays);
        editRepeatMileage = (EditText) this.findViewById(R.id.editRepeatMileage);

        editCategory = (AutoCompleteTextView) this.findViewById(R.id.editCategory);
        String[] categories = new String[amdb.getCategories().size()];
        ArrayAdapter<String> categoryadapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, amdb.getCategories().toArray(categories));
        editCategory.setAdapter(categoryadapter);

        editNote = (EditText) this.findViewById(R.id.editNote);

        Button okButton = (Button) this.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On a validation failure nothing is stored and the screen stays open with focus
                // on the bad field.
                if (saveAndValidateFields())
                {
                    if (rec.id != 0)
                        amdb.updateReminder(rec);
                    else
                        amdb.addReminder(rec);
                    finish();
                }
            }
        });
        // add mileage unit
        TextView unitLabel = (TextView) findViewById(R.id.TextViewMileageUnit);
        unitLabel.setText(Main.prefs.getDistanceUnit());

        fillSpinnerCategories();
        updateFields();
        editNote.requestFocus();
    }

    private void updateFields()
    {
        // This is the reverse of the mapping in saveAndValidateFields: date only gives 0, date and
        // mileage gives 2, and any record without the date trigger gives 1.
        if (rec.isDaysReminder())
        {
            if (rec.isMileageReminder())
                spinnerType.setSelection(2);
            else
                spinnerType.setSelection(0);
        }
        else
            spinnerType.setSelection(1);
        Date date = rec.date;
        editDate.setText(Formats.formatDate(date));
        double mileage = rec.mileage;
        // A zero mileage, as on a new reminder, is replaced by the highest mileage the database
        // gives for today's date.
        if (mileage == 0)
            mileage = amdb.getHighestMileageForDate(new Date());
        editMileage.setText(Formats.formatMileageRounded(mileage));

        repeatCheckbox.setChecked(rec.isRepeat());
        editRepeatDays.setText(String.valueOf(rec.intervaldays));
        editRepeatMileage.setText(Formats.formatMileageRounded(rec.intervalmileage));
        editCategory.setText(rec.category);
        editNote.setText(rec.note);

    }

    private boolean saveAndValidateFields()
    {
        int pos = spinnerType.getSelectedItemPosition();
        // Position 2 sets both triggers; the flags are written to rec before any check, so a
        // failed validation still leaves them changed in memory.
        rec.setDaysReminder(pos == 0 || pos == 2);
        rec.setMileageReminder(pos == 1 || pos == 2);

        // The base mileage is only read for mileage reminders; a date-only reminder keeps its
        // previous value.
        if (rec.isMileageReminder())
            rec.mileage = Formats.parseMileage(editMileage.getText().toString());

        rec.setRepeat(repeatCheckbox.isChecked());
        // Intervals are only validated and stored when the reminder repeats; otherwise the old
        // interval values stay on the record untouched.
        if (rec.isRepeat())
        {
            if (rec.isDaysReminder())
            {
                int days;
                try
                {
                    // Integer.valueOf accepts only a plain whole number, so "30" gives 30 while a
                    // value like "1.5" fails to parse.
                    days = Integer.valueOf(editRepeatDays.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    days = 0; // empty or invalid input is reported like a zero value
                }
                if (days <= 0)
                {
                    MessageDialog.show(this, R.string.NonZeroValue);
                    editRepeatDays.requestFocus();
                    return false;
                }
                rec.intervaldays = days;
            }
            if (rec.isMileageReminder())
            {
                // A mileage interval must parse to a positive number, for example 15000; zero or
                // less is rejected the same way as the days.
                double mileage = Formats.parseMileage(editRepeatMileage.getText().toString());
                if (mileage <= 0)
                {
                    MessageDialog.show(this, R.string.NonZeroValue);
                    editRepeatMileage.requestFocus();
                    return false;
                }
                rec.intervalmileage = mileage;
            }
        }
        rec.category = editCategory.getText().toString();
        rec.note = editNote.getText().toString();

        return true;
    }

    private void showDatePicker()
    {
        // Focus can arrive again while the picker is showing; returning here keeps a second dialog
        // from opening.
        if (dlg != null)
            return;

        final Calendar cal = Calendar.getInstance();
        // The picker starts at the record's date; Calendar and DatePicker both count months from
        // 0, so the month passes through unchanged.
        cal.setTime(rec.date);

        dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {

            public void onDateSet(DatePicker picker, int year, int month, int day)
            {
                // Only year, month and day change, so the time of day from rec.date is kept.
                cal.set(year, month, day);
                rec.date = cal.getTime();
                // Only the date is shown again: the other fields keep what was typed.
                editDate.setText(Formats.formatDate(rec.date));
                dlg.dismiss();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Moving focus off the date field means that focusing it again later counts as a
                // focus change and opens the picker again.
                View nextField = editDate.focusSearch(View.FOCUS_DOWN);
                if (nextField != null)
                    nextField.requestFocus();
                // Cleared here so that the next focus on the date field can open a new picker.
                dlg = null;
            }
        });
        dlg.setTitle(getString(R.string.Date));
        dlg.show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        amdb.close();
    }

    private void fillSpinnerCategories()
    {

        final Button button = (Button) findViewById(R.id.buttonCategory);
        final List<String> dbcategories = amdb.getCategories();
        // With no stored categories the pick button is hidden and no dialog is wired.
        if (dbcategories.size() == 0)
        {
            button.setVisibility(View.GONE);
            return;
        }
        // Sorted in place without regard to case, so "brakes" and "Oil" list as brakes, Oil; the
        // dialog's index which refers to this same sorted list.
        Collections.sort(dbcategories, new Comparator<String>()
        {
            @Override
            public int compare(String item1, String item2)
            {
                return item1.compareToIgnoreCase(item2);
            }
        });

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, dbcategories);

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The chosen entry replaces any text in the category field, which the user
                        // can still edit afterwards.
                        String choice = dbcategories.get(which);
                        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.editCategory);
                        textView.setText(choice);
                        dialog.dismiss();
                    }
                });
                // Create the alert dialog
                AlertDialog categoryDialog = builder.create();
                categoryDialog.show();
            }
        });
    }
}
