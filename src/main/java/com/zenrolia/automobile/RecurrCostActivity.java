/*
 * Edits one recurring cost, new or loaded by RECORDID, for the car selected in Main.prefs. The
 * form is filled from an AMRecurringCost, and on OK saveAndValidateFields checks cost and dates
 * and copies the fields back before the record is updated or added. The two date fields take no
 * typed input: the date picker writes straight into rec.date or rec.enddate and into the field
 * text, so those values are never parsed from the form. When the preference allows it, the cost
 * field uses NumKeyboardView instead of the system keyboard.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.PeriodCommaReplaceWatcher;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecurrCostActivity extends AppCompatActivity {

    /**
     * Key for the record id, read from saved state first and then from the launching Intent's
     * extras; 0 means a new record.
     */
    public static final String RECORDID="RECORDID";
    /**
     * The open date picker or null; only one may show at a time.
     */
    private DatePickerDialog dlg;
    private AutoMobilDB amdb;

    private NumKeyboardView numkeyboard;

    private EditText editDate;
    private TextView editDateTo;
    private Spinner spinnerInterval;
    private EditText editCost;
    private AutoCompleteTextView editCategory;
    private EditText editNote;

    /**
     * The record being edited; the picker changes its dates at once, and its other fields change
     * only when saveAndValidateFields succeeds.
     */
    private AMRecurringCost rec;

    /**
     * Swaps the system keyboard for the custom keypad while a field with this listener has focus,
     * and hides the keypad when focus leaves.
     */
    private final View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // The soft input is hidden both for the view's window token and as the window's
                // input state, so it stays down while the keypad shows.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                numkeyboard.setVisibility(View.VISIBLE);
                // The minus key is offered only when the focused field is editCost.
                numkeyboard.setEditText((EditText) view, view.getId() == R.id.editCost);

            } else {
                numkeyboard.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recurrcostentry);

        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());

        setTitle(amdb.getCar());

        // use custom numeric keyboard?
        numkeyboard = (NumKeyboardView) findViewById(R.id.numkeyboard);
        // The keypad starts hidden when the preference is off, and the cost field's focus listener
        // below is then not set either.
        if(! Main.prefs.useNumKeyboard())
            numkeyboard.setVisibility(View.GONE);

        // find out whether to add new or show existing currcost
        int recordid=0;
        // A nonzero saved id takes precedence; the Intent extra is read only while the id is still
        // 0.
        if(savedInstanceState != null)
            recordid=savedInstanceState.getInt(RECORDID);
        if(recordid==0 && getIntent()!=null && getIntent().getExtras()!=null)
            recordid=getIntent().getExtras().getInt(RECORDID);

        if(recordid != 0)
            rec = amdb.getRecurringCost(recordid);

        // A null from getRecurringCost, like an id of 0, leads to a fresh empty record.
        if(rec == null) // nothing found? then create a new one
            rec = new AMRecurringCost();

        editDate = (EditText) findViewById(R.id.editDate);
        editDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showDatePicker(false);
            }
        });
        editDate.setKeyListener(null);

        editDateTo = (EditText) findViewById(R.id.editDateTo);
        editDateTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showDatePicker(true); // to end date
            }
        });
        editDateTo.setKeyListener(null);


        // fill interval spinner
        spinnerInterval = (Spinner) findViewById(R.id.spinnerInterval);
        // Spinner positions follow Interval.values() order, so position i maps back to values()[i]
        // on save.
        String[] spin = new String[AMRecurringCost.Interval.values().length];
        for(int i=0;i<spin.length;i++)
            spin[i]=AMRecurringCost.Interval.values()[i].getDisplayString(this);

        spinnerInterval.setPrompt(getString(R.string.SelectInterval));
        ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spin);
        spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerInterval.setAdapter(spinneradapter);

        editCost = (EditText) findViewById(R.id.editCost);
        if (Main.prefs.useNumKeyboard()) {
            editCost.setOnFocusChangeListener(onFocusChange);
            // Without a key listener the cost field takes input only from the keypad.
            editCost.setKeyListener(null);
        }
        // The watcher is attached only when Formats reports a comma as the fractional separator.
        if (Formats.usesCommaAsFractionalSeparator())
            editCost.addTextChangedListener(new PeriodCommaReplaceWatcher());

        editCategory = (AutoCompleteTextView) findViewById(R.id.editCategory);
        String array[] = new String[amdb.getCategories().size()];
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,amdb.getCategories().toArray(array));
        editCategory.setAdapter(adapter);

        editNote = (EditText) findViewById(R.id.editNote);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(saveAndValidateFields()) {
                    // A nonzero id means the record came from the database and is updated; 0 means
                    // it is added as new.
                    if(rec.getID()!=0) {
                        amdb.updateRecurringCost(rec);
                    } else {
                        amdb.addRecurringCost(rec);
                    }
                    finish();
                }
            }
        });

        // The category button and field contents are set up before focus goes to the cost field,
        // so with the keypad enabled the keypad opens on the cost field at start.
        fillSpinnerCategories();
        updateFields();
        editCost.requestFocus();
    }

    private void updateFields() {
        editDate.setText(Formats.formatDate(rec.date));
        editDateTo.setText(Formats.formatDate(rec.enddate));
        spinnerInterval.setSelection(rec.getIntervalInt());
        editCost.setText(Formats.formatCurrency(rec.cost));
        editCategory.setText(rec.getCategory());
        editNote.setText(rec.getNote());
    }

    private boolean saveAndValidateFields() {
          double cost = Formats.parseCurrency(editCost.getText()
                  .toString());
          // A cost that parses to 0 is refused, with focus sent back to the cost field.
          if (cost == 0) {
              MessageDialog.show(this,R.string.EnterCost);
              editCost.requestFocus();
              return false;
          }
        // The end date must be strictly later than the start; an equal end date is refused just
        // like an earlier one.
        if(!rec.enddate.after(rec.date)) {
            MessageDialog.show(this,R.string.WrongEndDate);
            editDateTo.requestFocus();
            return false;
        }


        // Fields are copied into rec only after both checks pass, so a refused save leaves cost,
        // interval, category and note as they were.
        rec.cost=cost;
        rec.interval = AMRecurringCost.Interval.values()[spinnerInterval.getSelectedItemPosition()];
        rec.category = editCategory.getText().toString();
        rec.note = editNote.getText().toString();
        return true;
    }

    private void showDatePicker(final boolean enddate) {
        // Guards against a second picker when focus returns to a date field while one is open.
        if(dlg != null)
            return;

        final Calendar cal = Calendar.getInstance();
        // The picker starts at the record's current start or end date, not at today.
        cal.setTime(enddate ? rec.enddate : rec.date);

        // date picker dialog
        dlg = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Picker months are zero-based like Calendar's; set with year, month and
                        // day keeps the time of day already in cal.
                        cal.set(year, monthOfYear, dayOfMonth);
                        if(enddate)
                            rec.enddate=cal.getTime();
                        else
                            rec.date=cal.getTime();
                        // Only the picked date is shown again: the other fields keep what was typed.
                        (enddate ? editDateTo : editDate).setText(Formats.formatDate(cal.getTime()));
                        dlg.dismiss();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // After dismissal, focus is moved to the view below editDate and dlg is cleared,
                // so a later focus on a date field can open a new picker.
                View nextview = editDate.focusSearch(View.FOCUS_DOWN);
                if (nextview != null)
                    nextview.requestFocus();
                dlg = null;
            }
        });
        // The title tells which of the two dates is being picked.
        dlg.setTitle(getString(enddate ? R.string.SelectEndDate : R.string.SelectStartDate));
        dlg.show();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        super.onDestroy();
        amdb.close();
    }

    private void fillSpinnerCategories() {
        final Button button = (Button) findViewById(R.id.buttonCategory);
        final List<String> categories = amdb.getCategories();
        // With no categories the button is hidden and no click handler is set.
        if(categories.size()==0) {
            button.setVisibility(View.GONE);
            return;
        }
        // Case-insensitive sort, so "brakes" and "Brakes" sit together; the dialog shows this
        // sorted list.
        Collections.sort(categories, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                categories);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(RecurrCostActivity.this).setAdapter(adapter,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the same sorted list the adapter shows, so it
                        // picks the clicked name.
                        String selectedCat = categories.get(which);
                        AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(R.id.editCategory);
                        tv.setText(selectedCat);
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });
    }

}
