/*
 * Provides a form for adding or editing one log record for the current car: date, odometer, trip,
 * refill amount, cost, fuel price, category, note and refill kind. EntryActivity embeds
 * EntryFragment in its container and saves it from an OK menu item. The same fragment can also run
 * as a dialog, where onCreateDialog inflates the layout and calls onViewCreated itself.
 * onViewCreated loads the record from AutoMobilDB or creates a new one, attaches text watchers and
 * fills the fields through updateFields. The watchers keep derived values in step: odometer and
 * trip compute each other from the last refill mileage, and of cost, fuel price and refill, the
 * one not edited most recently is computed from the other two. A shared inUpdate flag stops text
 * set by code from firing the watchers again, and save checks the mileage through saveFields
 * before writing the record.
 */
package com.zenrolia.automobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.util.ForeignCurrency;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.PeriodCommaReplaceWatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the fragment full screen and reports RESULT_OK to its caller only after a save succeeds.
 */
public class EntryActivity extends AppCompatActivity {

    /**
     * Menu.FIRST serves as the id of the single OK action, which onOptionsItemSelected compares
     * against.
     */
    private static final int OK_ID = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second form in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new EntryFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The OK item is always shown in the action bar rather than in the overflow menu.
        menu.add(Menu.NONE, OK_ID, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OK_ID) {
            // The embedded form stays open when its values are refused.
            EntryFragment entry = (EntryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (entry.save()) {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fragment for adding or editing a single record, shown embedded or as a dialog.
     */
    public static class EntryFragment extends DialogFragment {
        /**
         * Lets a caller pick the record before the fragment is shown; 0 means saved state, then
         * the intent extra, decide, and otherwise a new record is made.
         */
        public int recordId = 0;
        /**
         * Serves as the key both for the saved instance state and for the extra on the launching
         * intent.
         */
        public static final String RECORDID="RECORDID";
        private AutoMobilDB amdb;
        private EditText editDate;
        private View rootView;
        private EditText editMileage;
        private EditText editTrip;
        private EditText editRefill;
        private EditText editCost;
        private EditText editFuelPrice;
        private AutoCompleteTextView editCategory;
        private EditText editNote;
        /**
         * The record being edited. Mileage, cost, refill, category and note are copied into it
         * only by saveFields, while the date picker and the refill button set its date and refill
         * kind directly.
         */
        private AMRecord rec;
        private Button buttonRefillFlag;
        private TextView labelCost;
        private NumKeyboardView numkeyboard;
        /**
         * Null while amounts are shown in the home currency; otherwise holds the currency chosen
         * in selectCurrency, whose rate turns shown amounts into home amounts by multiplying and
         * back by dividing.
         */
        private ForeignCurrency foreignCurrency;
        private final String EMPTY="";
        public final int EDIT_COST = 0;
        public final int EDIT_REFILL = 1;
        public final int EDIT_MILEAGE = 2;
        private TextView labelFuelPrice;
        private final String TAG="AutoMobile.Entry";
        /**
         * The open date picker, or null when none is open; showDatePicker returns early while it
         * is set, so only one picker opens at a time.
         */
        private DatePickerDialog dlg;

        public EntryFragment() {
            super();
        }

        /**
         * Shared by the numeric fields when the number keyboard preference is on. On focus it
         * hides the system soft keyboard and points the NumKeyboardView at the focused field,
         * passing true only for the cost field; on losing focus it hides the number keyboard.
         */
        private final View.OnFocusChangeListener onFocusChange=new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    numkeyboard.setVisibility(View.VISIBLE);
                    numkeyboard.setEditText((EditText)v,v.getId()==R.id.editCost);
                }
                else
                {
                    numkeyboard.setVisibility(View.GONE);
                }

            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // In dialog mode the layout is built here instead of in onCreateView, so onViewCreated
            // is called by hand below to wire it up.
            View v=getActivity().getLayoutInflater().inflate(R.layout.entry, null);

            // The positive button gets a null listener here because its real handler is attached
            // in onShow.
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Add)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null);

            onViewCreated(v, savedInstanceState);

            final AlertDialog dlg=dialog.create();
            // Replacing the positive button's click listener after show keeps the dialog open when
            // save refuses the values, since a listener given to the builder would dismiss it on
            // every click.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (EntryFragment.this.save()) {
                                getActivity().setResult(Activity.RESULT_OK);
                                dlg.dismiss();
                                // After a successful save, the host activity is refreshed if it
                                // implements IRefreshable, so its view reflects the new record.
                                if (getActivity() instanceof IRefreshable) {
                                    ((IRefreshable) getActivity()).refresh();
                                }
                            }
                        }
                    });
                }
            });
            return dlg;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // In dialog mode the content view was already built in onCreateDialog, so this defers
            // to the superclass.
            if (getShowsDialog()) {
                return super.onCreateView(inflater, container, savedInstanceState);
            }

            rootView = inflater.inflate(R.layout.entry, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            this.rootView=v;

            // The database is opened for the car chosen in the preferences and stays open until
            // onDestroy closes it.
            amdb=new AutoMobilDB(getContext());
            amdb.open(Main.prefs.getCar());
            getActivity().setTitle(amdb.getCar());

            // The id comes first from the recordId field, then saved state overrides it, and only
            // if the result is still 0 is the intent extra used.
            int recId=recordId;
            if (savedInstanceState!=null) {
                recId = savedInstanceState.getInt(RECORDID);
            }
            if (recId==0 && getActivity().getIntent()!=null&&getActivity().getIntent().getExtras()!=null) {
                recId = getActivity().getIntent().getExtras().getInt(RECORDID);
            }

            if (recId!=0) {
                // If this lookup gives null, the branch below creates a new record.
                rec = amdb.getRecord(recId);
            }

            if (rec == null) {
                //new Entry
                rec = new AMRecord();
                // A new record starts with the highest mileage already stored for its default
                // date.
                rec.mileage = amdb.getHighestMileageForDate(rec.date);
            }

            numkeyboard=(NumKeyboardView)rootView.findViewById(R.id.numkeyboard);
            // When the number keyboard is enabled, each numeric field below gets onFocusChange and
            // a null key listener, so it takes input only from the number keyboard.
            if (!Main.prefs.useNumKeyboard())
                numkeyboard.setVisibility(View.GONE);

            editDate=(EditText)rootView.findViewById(R.id.editDate);
            editDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        showDatePicker();
                    }
                }
            });
            // A null key listener makes the date field read-only; gaining focus opens the picker
            // instead.
            editDate.setKeyListener(null);

            ((TextView)rootView.findViewById(R.id.labelOdometer)).setText(Main.prefs.getDistanceUnit());
            editMileage=(EditText)rootView.findViewById(R.id.editMileage);
            if (Main.prefs.useNumKeyboard()) {
                editMileage.setOnFocusChangeListener(onFocusChange);
                editMileage.setKeyListener(null);
            }
            editMileage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Setting the trip from the mileage fires the trip watcher, which would set
                    // the mileage again. The flag cuts that loop and also blocks the cost and
                    // price watchers while the MPG field is refreshed.
                    if (inUpdate) return;
                    inUpdate=true;
                    updateTripField(s);
                    updateMPGField();
                    inUpdate=false;
                }
            });
            // In locales that use a comma as the decimal separator, this watcher is added to each
            // numeric field.
            if (Formats.usesCommaAsFractionalSeparator())
                editMileage.addTextChangedListener(new PeriodCommaReplaceWatcher());

            editTrip=(EditText)rootView.findViewById(R.id.editTrip);
            if (Main.prefs.useNumKeyboard()) {
                editTrip.setOnFocusChangeListener(onFocusChange);
                editTrip.setKeyListener(null);
            }
            editTrip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (inUpdate) return;
                    inUpdate=true;
                    updateOdometerField(s);
                    updateMPGField();
                    inUpdate=false;
                }
            });
            if (Formats.usesCommaAsFractionalSeparator())
                editTrip.addTextChangedListener(new PeriodCommaReplaceWatcher());

            ((TextView)rootView.findViewById(R.id.labelRefill)).setText(Main.prefs.getRefillUnit());
            editRefill=(EditText)rootView.findViewById(R.id.editRefill);
            if (Main.prefs.useNumKeyboard()) {
                editRefill.setOnFocusChangeListener(onFocusChange);
                editRefill.setKeyListener(null);
            }
            // The refill field has two watchers. The first recomputes one of cost, fuel price or
            // refill and resets inUpdate when it is done, so the second still runs and refreshes
            // the MPG display.
            editRefill.addTextChangedListener(new InputFieldWatcher(InputField.FUEL));
            editRefill.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (inUpdate) return;
                    inUpdate=true;
                    updateMPGField();
                    inUpdate=false;
                }
            });
            if (Formats.usesCommaAsFractionalSeparator())
                editRefill.addTextChangedListener(new PeriodCommaReplaceWatcher());

            labelCost = (TextView)rootView.findViewById(R.id.labelCost);
            labelCost.setText(Formats.getCurrencySymbol());
            // Tapping the cost's currency label opens the currency chooser, which converts the
            // cost and fuel price fields.
            labelCost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCurrency();
                }
            });

            editCost =(EditText)rootView.findViewById(R.id.editCost);
            editCost.addTextChangedListener(new InputFieldWatcher(InputField.PRICE));
            if (Main.prefs.useNumKeyboard()) {
                editCost.setOnFocusChangeListener(onFocusChange);
                editCost.setKeyListener(null);
            }
            if (Formats.usesCommaAsFractionalSeparator())
                editCost.addTextChangedListener(new PeriodCommaReplaceWatcher());

            editFuelPrice=(EditText)rootView.findViewById(R.id.editFuelPrice);
            editFuelPrice.addTextChangedListener(new InputFieldWatcher(InputField.FUELPRICE));
            if (Main.prefs.useNumKeyboard()) {
                editFuelPrice.setOnFocusChangeListener(onFocusChange);
                editFuelPrice.setKeyListener(null);
            }
            if (Formats.usesCommaAsFractionalSeparator())
                editFuelPrice.addTextChangedListener(new PeriodCommaReplaceWatcher());

            // The fuel price unit is the currency symbol over the refill unit, for example a euro
            // sign, a slash and "l".
            final String fuelpriceUnit=Formats.getCurrencySymbol()+"/"+Main.prefs.getRefillUnit();
            labelFuelPrice = (TextView)rootView.findViewById(R.id.labelFuelPrice);
            labelFuelPrice.setText(fuelpriceUnit);

            editCategory=(AutoCompleteTextView)rootView.findViewById(R.id.editCategory);
            // The stored categories feed the autocomplete suggestions; the list button gets its
            // own sorted copy in fillSpinnerCategories.
            String[] array=new String[amdb.getCategories().size()];
            ArrayAdapter adapter=new ArrayAdapter(getContext(),android.R.layout.simple_dropdown_item_1line,amdb.getCategories().toArray(array));
            editCategory.setAdapter(adapter);

            if (rec.id==0) {
                //default to the last used category
                rec.category=amdb.getLastCategory();
            }
            editNote=(EditText)rootView.findViewById(R.id.editNote);

            buttonRefillFlag = (Button)rootView.findViewById(R.id.buttonRefillFlag);
            // Each tap moves Full to Partial to Forgotten and back to Full, setting the matching
            // flag on rec. The current state is read from the button's localized text, and
            // updateMPGField reads these flags.
            buttonRefillFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(buttonRefillFlag.getText().toString().equals(getString(R.string.FullRefill))) {
                        buttonRefillFlag.setText(R.string.PartialRefill);
                        rec.setPartialRefill();
                    } else if (buttonRefillFlag.getText().toString().equals(getString(R.string.PartialRefill))) {
                        buttonRefillFlag.setText(R.string.ForgottenRefill);
                        rec.setForgottenRefill();
                    } else {
                        buttonRefillFlag.setText(R.string.FullRefill);
                        rec.setFullRefill();
                    }
                }
            });

            // All fields are filled from rec with inUpdate set, so none of the watchers fire here;
            // the fuel price field is not set by updateFields.
            updateFields();

            // For a new record with the remember-price preference on, the last fuel price is
            // prefilled. This setText already runs the FUELPRICE watcher. The two assignments
            // after it record fuel price and cost as the latest edits, so typing a refill next
            // makes the watcher compute the cost, for example 40 at 1.5 gives 60.
            if (rec.id==0 && Main.prefs.rememberFuelPrice()) {
                double lastPrice=amdb.getLastFuelPrice();
                editFuelPrice.setText(Formats.formatFuelPrice(lastPrice));

                lastField=InputField.FUELPRICE;
                prelastField=InputField.PRICE;
            } else {
                // This history leaves fuel price as the field to compute, and the watcher is
                // called directly; it does not read its Editable argument. It derives the price
                // from the loaded values, for example a cost of 60 and a refill of 40 give 1.5.
                prelastField=InputField.PRICE;
                lastField=InputField.FUEL;
                new InputFieldWatcher(InputField.FUEL).afterTextChanged(null);
            }

            //show keyboard
            editMileage.requestFocusFromTouch();

            // The Handler is bound to the current thread's looper, and after 100 ms it shows the
            // system keyboard for the mileage field, but only when the number keyboard is off.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Main.prefs.useNumKeyboard()) {
                        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(editMileage, 0);
                    }
                }
            },100);

            // add category list
            fillSpinnerCategories();
        }

        /**
         * Returns false without writing anything when saveFields refuses the mileage. Existing
         * records are updated. A new record that isEmpty and matches an existing date and mileage
         * is skipped but still reported as success, and the auto backup runs in both cases.
         */
        boolean save() {
            if (saveFields(true)) {
                if (rec.id!=0) {
                    amdb.updateRecord(rec);
                } else {
                    if (rec.isEmpty()&&amdb.recordExists(rec.date,rec.mileage)) {
                        Log.v(TAG,"Ignoring empty, existing record "+rec);
                    } else
                        amdb.addRecord(rec);
                }
                if (Main.prefs.doAutoBackup()){
                    AutoMobilDB.backup(null);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * The button is hidden when there are no categories. The list is sorted in place without
         * regard to case, and the same list backs both the adapter and the lookup by index, so the
         * tapped row maps to the category shown.
         */
        private void fillSpinnerCategories() {
            Button button=(Button)rootView.findViewById(R.id.buttonCategory);
            final List<String> dbcategories=amdb.getCategories();
            if (dbcategories.size()==0) {
                button.setVisibility(View.GONE);
                return;
            }
            Collections.sort(dbcategories, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });

            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, dbcategories);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext()).setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String cat=dbcategories.get(which);
                            ((AutoCompleteTextView)rootView.findViewById(R.id.editCategory)).setText(cat);
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }

        /**
         * The first row shows the current cost in the home currency, converted through the rate if
         * a foreign currency is active. Each row after it shows that home cost divided by one
         * other currency's rate, rounded to that currency's default fraction digits. For example,
         * 50 shown at rate 1.2 is 60 at home, and 75 in a currency with rate 0.8.
         */
        protected void selectCurrency() {
            AlertDialog.Builder builder= new AlertDialog.Builder(getContext());

            List<Map<String, String>> data = new ArrayList<Map<String, String>>();

            double cost=Formats.parseCurrency(editCost.getText().toString());
            if (foreignCurrency!=null)
                cost*=foreignCurrency.rate;

            Map<String, String> m = new HashMap<String, String>(1);
            m.put("TITLE", Formats.formatCurrencyWithUnit(cost));
            data.add(m);
            for(ForeignCurrency c : Main.prefs.getOtherCurrencies()) {
                Map<String, String> map = new HashMap<String, String>(1);

                Currency cur=Currency.getInstance(c.code);
                map.put("TITLE",String.format("%s %s",Formats.formatFixedFractionalDigits(cost/c.rate,cur.getDefaultFractionDigits()),c.getSymbol()));
                data.add(map);
            }
            SimpleAdapter adapter=new SimpleAdapter(getContext(), data,
                    android.R.layout.select_dialog_item, new String[] { "TITLE" },
                    new int[] { android.R.id.text1 });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The conversion is recomputed from the field text at click time, not taken
                    // from the figures listed.
                    double fuelPrice = Formats.parseFuelPrice(editFuelPrice.getText().toString());
                    double price = Formats.parseCurrency(editCost.getText().toString());
                    if (foreignCurrency!=null) {
                        price=price*foreignCurrency.rate;
                        fuelPrice=fuelPrice*foreignCurrency.rate;
                    }
                    if (which==0) {
                        // home currency
                        foreignCurrency=null;
                        editCost.setText(Formats.formatCurrency(price));
                        editFuelPrice.setText(Formats.formatCurrencyExtraAccuracy(fuelPrice));
                        labelCost.setText(Formats.getCurrencySymbol());
                        final String fuelpriceUnit = Formats.getCurrencySymbol() + "/" + Main.prefs.getRefillUnit();
                        labelFuelPrice.setText(fuelpriceUnit);
                    } else {
                        // other currency
                        foreignCurrency=Main.prefs.getOtherCurrencies().get(which-1);
                        Currency cur=Currency.getInstance(foreignCurrency.code);
                        String costStr = Formats.formatFixedFractionalDigits(price / foreignCurrency.rate, cur.getDefaultFractionDigits());
                        editCost.setText(costStr);
                        editFuelPrice.setText(Formats.formatCurrencyExtraAccuracy(fuelPrice/foreignCurrency.rate));
                        labelCost.setText(foreignCurrency.getSymbol());
                        final String fuelpriceUnit = foreignCurrency.getSymbol() + "/" + Main.prefs.getRefillUnit();
                        labelFuelPrice.setText(fuelpriceUnit);
                    }
                }
            });

            builder.show();
        }


        /**
         * The baseline is the last refill mileage before this record when editing, or the highest
         * refill mileage for the date when the record is new. The trip is odometer minus baseline
         * only when the odometer is nonzero and above the baseline, otherwise 0. For example,
         * 12450 against 12000 gives 450.
         */
        private void updateTripField(Editable s) {
            double lastOdometer;
            if (rec.id!=0) {
                lastOdometer=amdb.getLastRefillMileage(rec.id);
            } else {
                lastOdometer=amdb.getHighestRefillMileageForDate(rec.date);
            }

            double odometer=Formats.parseMileage(s.toString());
            double diff=0;
            if (odometer!=0&&odometer>lastOdometer)
                diff=odometer-lastOdometer;
            editTrip.setText(Formats.formatMileage(diff));
        }

        /**
         * The reverse of updateTripField: the odometer becomes baseline plus trip when both are
         * nonzero. For example, 12000 plus 450 gives 12450; otherwise the odometer field is left
         * unchanged.
         */
        private void updateOdometerField(Editable s) {
            double lastOdometer;
            if (rec.id!=0) {
                lastOdometer=amdb.getLastRefillMileage(rec.id);
            } else {
                lastOdometer=amdb.getHighestRefillMileageForDate(rec.date);
            }

            double trip=Formats.parseMileage(s.toString());
            double sum=0;
            if (trip!=0&&lastOdometer!=0)
                sum=lastOdometer+trip;

            if (sum!=0)
                editMileage.setText(Formats.formatMileage(sum));
        }

        /**
         * The result is hidden when the refill is 0 or the record is marked partial or forgotten.
         * Otherwise the odometer reading and the refill go to getConsumptionOrFuelEconomy, and the
         * label reads distance per refill unit for fuel economy or refill unit per 100 distance
         * units for consumption.
         */
        private void updateMPGField() {
            final TextView mpgTextView = (TextView)rootView.findViewById(R.id.textViewMPG);
            final TextView mpgLabelTextView = (TextView)rootView.findViewById(R.id.textViewMPGLabel);
            double refill=Formats.parseRefill(editRefill.getText().toString());
            if (refill==0 || rec.isPartialRefill() || rec.isForgottenRefill()) {
                mpgTextView.setText(EMPTY);
                mpgTextView.setVisibility(View.GONE);
                mpgLabelTextView.setVisibility(View.GONE);
            } else {
                double miles=Formats.parseMileage(editMileage.getText().toString());
                double mpg=amdb.getConsumptionOrFuelEconomy(miles, refill, Main.prefs.useFuelEconomy());
                if (Main.prefs.useFuelEconomy())
                    mpgTextView.setText(Formats.formatFuelEconomy(mpg));
                else
                    mpgTextView.setText(Formats.formatConsumption(mpg));
                mpgTextView.setVisibility(View.VISIBLE);
                mpgLabelTextView.setText(Main.prefs.useFuelEconomy()?String.format("%s/%s",Main.prefs.getDistanceUnit(),Main.prefs.getRefillUnit()):String.format("%s/100%s",Main.prefs.getRefillUnit(),Main.prefs.getDistanceUnit()));
                mpgLabelTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shared re-entrancy guard for updateFields and every text watcher in this fragment, which
         * all run on the UI thread.
         */
        boolean inUpdate;

        private void updateFields() {
            inUpdate=true;
            editDate.setText(Formats.formatDate(rec.date));

            if (rec.mileage!=0)
                editMileage.setText(Formats.formatMileage(rec.mileage));
            else
                editMileage.setText(EMPTY);

            // The trip is derived by hand because inUpdate keeps the mileage watcher from doing
            // it.
            updateTripField(editMileage.getText());

            if (rec.refill!=0)
                editRefill.setText(Formats.formatRefill(rec.refill));
            else
                editRefill.setText(EMPTY);
            updateMPGField();

            // rec holds the cost in the home currency; a chosen foreign currency shows it in that
            // currency, as selectCurrency does.
            editCost.setText(Formats.formatCurrency(foreignCurrency!=null ? rec.cost/foreignCurrency.rate : rec.cost));
            editCategory.setText(rec.getCategory());
            editNote.setText(rec.getNote());
            if (rec.isForgottenRefill())
                buttonRefillFlag.setText(R.string.ForgottenRefill);
            else if (rec.isPartialRefill())
                buttonRefillFlag.setText(R.string.PartialRefill);
            else
                buttonRefillFlag.setText(R.string.FullRefill);
            inUpdate=false;
        }

        /**
         * With check true, a mileage outside the range allowed for rec.date shows a message and
         * leaves rec untouched. showDatePicker passes false to copy the typed values without the
         * bounds check. The cost is stored converted to the home currency, while the date and
         * refill kind are not copied here because they are set directly.
         */
        private boolean saveFields(boolean check) {
            double mileageValue=Formats.parseMileage(editMileage.getText().toString());
            double min=amdb.getMinMileageForDate(rec.date);
            if (check && mileageValue<min) {
                MessageDialog.show(getContext(), getString(R.string.MinimumMileage, Formats.formatMileage(min)));
                return false;
            }

            double max=amdb.getMaxMileageForDate(rec.date);
            if (check && mileageValue>max) {
                MessageDialog.show(getContext(), getString(R.string.MaximumMileage, Formats.formatMileage(max)));
                return false;
            }

            double refill=Formats.parseRefill(editRefill.getText().toString());

            double cost=Formats.parseCurrency(editCost.getText().toString());
            if (foreignCurrency!=null) {
                cost*=foreignCurrency.rate;
            }
            rec.mileage=mileageValue;
            rec.cost=cost;
            rec.refill=refill;
            rec.category = editCategory.getText().toString();
            rec.note = editNote.getText().toString();
            return true;
        }

        private void showDatePicker() {
            if (dlg!=null) {
                return;
            }
            // onDateSet calls updateFields, which rewrites every field from rec, so values typed
            // but not yet copied into rec would be lost without this step.
            saveFields(false);
            final Calendar c = Calendar.getInstance();
            c.setTime(rec.date);

            dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month,
                                      int day) {
                    // Only year, month and day are replaced, so the time of day already in
                    // rec.date is kept.
                    c.set(year,month,day);
                    rec.date=c.getTime();
                    updateFields();
                    dlg.dismiss();
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // The picker opens only when the date field gains focus, so moving focus to the next
            // field lets a later tap on the date open it again. Clearing dlg here re-arms the
            // guard in showDatePicker.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Go to next field
                    View nextEdit=editDate.focusSearch(View.FOCUS_DOWN);
                    if (nextEdit!=null)
                        nextEdit.requestFocus();
                    dlg=null;
                }
            });

            dlg.show();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // A new record that has not been saved still has id 0, so after recreation
            // onViewCreated falls back to the intent extra or starts a new record.
            outState.putInt(RECORDID, rec.id);
        }

        @Override
        public void onDestroy() {
            // Closes the connection opened in onViewCreated.
            amdb.close();
            super.onDestroy();
        }

        /**
         * The three linked values, where cost equals refill times fuel price.
         */
        enum InputField {FUEL,PRICE,FUELPRICE};

        /**
         * The two most recently edited fields; they start out different, and InputFieldWatcher
         * keeps them different, so exactly one field is left to compute.
         */
        private InputField lastField=InputField.PRICE;
        private InputField prelastField=InputField.FUEL;

        /**
         * On an edit it records its field in the history and recomputes the one field outside the
         * last two edits. For example, typing a refill of 40 and then a cost of 60 leaves fuel
         * price to compute: 60 / 40 = 1.5.
         */
        private class InputFieldWatcher implements TextWatcher {

            private final InputField inputField;

            public InputFieldWatcher(InputField inputField) {
                this.inputField = inputField;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inUpdate) return;
                inUpdate=true;
                Log.v(TAG,"Input "+inputField.name());
                // The history shifts only when a different field is edited, so typing again in the
                // same field keeps the other remembered field.
                if (lastField!=inputField)
                    prelastField=lastField;
                lastField=inputField;

                // calculate the field that was not among the two most recently edited ones
                InputField calcField=InputField.FUELPRICE;
                // The loop picks the single enum value that is neither lastField nor prelastField.
                for (InputField f:InputField.values()) {
                    if (f!=prelastField&&f!=lastField) {
                        calcField=f;
                        break;
                    }
                }

                Log.v(TAG,"Calculating "+calcField.name());

                double cost=Formats.parseCurrency(editCost.getText().toString());
                double fuelprice=Formats.parseFuelPrice(editFuelPrice.getText().toString());
                double fuelamount=Formats.parseRefill(editRefill.getText().toString());

                switch (calcField) {
                    case PRICE:
                        cost=fuelamount*fuelprice;
                        editCost.setText(Formats.formatCurrency(cost));
                        break;
                    case FUELPRICE:
                        // Dividing by a zero refill or a zero fuel price gives 0 instead of a
                        // division result; the cost case, a product, needs no such check.
                        fuelprice=fuelamount!=0?cost/fuelamount:0;
                        editFuelPrice.setText(Formats.formatFuelPrice(fuelprice));
                        break;
                    case FUEL:
                        fuelamount=fuelprice!=0?cost/fuelprice:0;
                        editRefill.setText(Formats.formatRefill(fuelamount));
                        break;
                }

                inUpdate=false;
            }
        }

    }
}
