/*
 * Collects a new car's name, starting date, starting mileage and electric flag, and on OK creates
 * the car through AutoMobilDB with one initial record. The date field cannot be typed into:
 * focusing it opens a date picker whose choice is written back as formatted text, and OK later
 * parses that text. Checks run in the order name, uniqueness, date, mileage, and each one returns
 * early with a message and focus on its field. On success the car name is handed back to the
 * caller under the CAR extra with RESULT_OK.
 */
package com.zenrolia.automobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.util.MessageDialog;

import java.util.Calendar;
import java.util.Date;

public class NewCarActivity extends AppCompatActivity {

    /**
     * Extra key under which the created car's name is returned in the result Intent.
     */
    static public String CAR="car";

    private AutoMobilDB amdb;
    private EditText carname;
    private EditText date;
    private EditText mileage;
    private CheckBox electric;
    /**
     * The open date picker, or null when none is showing; it keeps a second picker from opening.
     */
    private DatePickerDialog dlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcar);

        amdb = new AutoMobilDB(this);
        amdb.open("");

        carname = (EditText) findViewById(R.id.carName);

        mileage = (EditText) findViewById(R.id.initialMileage);
        mileage.setText("");

        date = (EditText) findViewById(R.id.initialDate);
        // The date starts at today in Formats' date format, and OK later reads it back through
        // Formats.parseDate.
        date.setText(Formats.formatDate(new Date()));

        electric = (CheckBox) findViewById(R.id.checkBoxElectric);

        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
        // With no key listener the field takes no typed input, so the picker is the only way to
        // change it.
        date.setKeyListener(null);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (carname.getText().length() == 0) {
                    MessageDialog.show(NewCarActivity.this,R.string.EnterCarName);
                    carname.requestFocus();
                    return;
                }
                // A name the database already knows is refused before anything is written.
                if (amdb.existsCar(carname.getText().toString())) {
                    MessageDialog.show(NewCarActivity.this,getString(R.string.CarNameExists,carname.getText()));
                    carname.requestFocus();
                    return;
                }
                // Makes the new name the database's current car before the record is added; the
                // result below reads it back with getCar.
                amdb.setCar(carname.getText().toString());
                AMRecord record = new AMRecord();
                record.mileage = Formats.parseMileage(mileage.getText().toString());
                record.date = Formats.parseDate(date.getText().toString());
                // A null from parseDate stops the save here with a message.
                if (record.date == null) {
                    MessageDialog.show(NewCarActivity.this,R.string.EnterDate);
                    date.requestFocus();
                    return;
                }

                // A mileage that parses to 0 counts as missing, so a new car needs a nonzero
                // starting mileage.
                if (record.mileage == 0) {
                    MessageDialog.show(NewCarActivity.this,R.string.EnterInitialMileage);
                    mileage.requestFocus();
                    return;
                }

                // The flag is marked on the record and also stored in the shared Main.prefs, where
                // it is cleared when the box is unchecked.
                if(electric.isChecked()) {
                    record.setElectric();
                    Main.prefs.isElectric = true;
                }
                else
                    Main.prefs.isElectric = false;

                amdb.addRecord(record);

                // prepare return values
                Intent resultIntent = new Intent();
                resultIntent.putExtra(CAR, amdb.getCar());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    private void showDatePicker() {
        // A picker is already open; returning avoids stacking a second one when focus comes back
        // to the field.
        if(dlg != null)
            return;

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // date picker dialog
        dlg = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar's, so the values can be
                        // set directly.
                        cal.set(year, monthOfYear, dayOfMonth);
                        date.setText(Formats.formatDate(cal.getTime()));
                        dlg.dismiss();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // On dismiss, focus moves off the date field to the view on its right, so focusing
                // the field again fires the listener and reopens the picker; clearing dlg is what
                // allows that.
                View nextview = date.focusSearch(View.FOCUS_RIGHT);
                if (nextview != null)
                    nextview.requestFocus();
                dlg = null;
            }
        });
        dlg.show();
    }


    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        amdb.close();
        super.onDestroy();
    }

}
