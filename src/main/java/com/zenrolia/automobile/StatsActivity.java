/*
 * Shows driving and cost statistics for the car selected in Main.prefs, over a date range and an
 * optional category. onCreate opens the database for that car, builds a Stats calculator on it,
 * sets the range from the first recorded date to today, and wires two date fields, an interval
 * spinner and a category spinner. Every change of range or category writes fromDate, toDate or
 * category and then calls updateStats, which recalculates and refills the rows shown through a
 * SimpleAdapter. The database stays open for the activity's lifetime and is closed in onDestroy.
 */
package com.zenrolia.automobile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.data.Stats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsActivity extends AppCompatActivity {

    private	AutoMobilDB		amdb;
    private Stats 			stats;
    private Date			fromDate;
    private Date			toDate;
    private TextView		fromDateView;
    private TextView		toDateView;
    /**
     * Null means no category filter; Stats.calc receives it as is.
     */
    private String          category			= null;
    /**
     * Non-null only while a date picker is showing; showDatePicker uses it to refuse to open a
     * second one.
     */
    private DatePickerDialog  dlg;
    private SimpleAdapter    listadapter;
    /**
     * CAPTION and VALUE are the map keys of each row and must match the from-keys given to the
     * SimpleAdapter.
     */
    private static final String CAPTION		= "CAPTION";
    private static final String VALUE		= "VALUE";

    /**
     * The adapter holds this exact list, so updateStats clears and refills it in place instead of
     * replacing it.
     */
    private final ArrayList<Map<String, Object>> listitems = new ArrayList<>();


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The database must be opened for the current car before Stats, getCar and getFirstDate
        // use it.
        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());
        stats = new Stats(amdb);
        setTitle(amdb.getCar());

        fromDate = amdb.getFirstDate();
        // With no entries yet getFirstDate returns null, so the range becomes today to today.
        if (fromDate == null) fromDate = new Date();
        toDate = new Date();

        fromDateView = (TextView) findViewById(R.id.fromDate);
        // The date fields open a picker when they gain focus instead of taking typed input.
        fromDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean got_focus) {
                if (got_focus)
                    showDatePicker(fromDateView);
            }
        });
        // Removing the key listener stops the keyboard from editing the date text.
        fromDateView.setKeyListener(null);
        toDateView = (TextView) findViewById(R.id.toDate);
        toDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean got_focus) {
                if (got_focus)
                    showDatePicker(toDateView);
            }
        });
        toDateView.setKeyListener(null);

        fillDateIntervalSpinner();
        fillCategories();

        // Each row's CAPTION goes to text1 and VALUE to text2 of the statsrow layout.
        listadapter = new SimpleAdapter(this, listitems, R.layout.statsrow,
                new String[] { CAPTION, VALUE }, new int[] { R.id.text1, R.id.text2 });
        ListView listView = (ListView) findViewById(R.id.statsList);
        listView.setAdapter(listadapter);
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Recalculates on each resume, so the displayed rows come from the database as it is at
        // that moment.
        updateFields();
        updateStats();
    }

    private void updateFields () {
        fromDateView.setText(Formats.formatDate(fromDate));
        toDateView.setText(Formats.formatDate(toDate));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateStats () {
        // calc must run first, because every getter below reads results computed for this range
        // and category.
        stats.calc(fromDate, toDate, category);

        listitems.clear();
        // Any statistic that comes back as 0 gets no row, so the list length varies with the data.
        double currentFuelEconomy = 0;
        double averageFuelEconomy = 0;
        double currentConsumption;
        double averageConsumption;
        // The preference picks one pair of rows, fuel economy or consumption; the other pair is
        // never shown.
        if (Main.prefs.useFuelEconomy()) {
            currentFuelEconomy = stats.getCurrentFuelEconomy();
            if (currentFuelEconomy != 0) {
                Map<String, Object> listitem = new HashMap<>(2);
                listitem.put(CAPTION, getString(R.string.CurrentFuelEconomy));
                listitem.put(VALUE, Formats.formatFuelEconomyWithUnit(currentFuelEconomy));
                listitems.add(listitem);
            }

            averageFuelEconomy = stats.getAverageFuelEconomy();
            if (averageFuelEconomy != 0) {
                Map<String, Object> listitem = new HashMap<>(2);
                listitem.put(CAPTION, getString(R.string.AverageFuelEconomy));
                listitem.put(VALUE, Formats.formatFuelEconomyWithUnit(averageFuelEconomy));
                listitems.add(listitem);
            }
        } else {
            currentConsumption = stats.getCurrentConsumption();
            if (currentConsumption != 0) {
                Map<String, Object> listitem = new HashMap<>(2);
                listitem.put(CAPTION, getString(R.string.CurrentConsumption));
                listitem.put(VALUE, Formats.formatConsumptionWithUnit(currentConsumption));
                listitems.add(listitem);
            }

            averageConsumption = stats.getAverageConsumption();
            if (averageConsumption != 0) {
                Map<String, Object> listitem = new HashMap<>(2);
                listitem.put(CAPTION, getString(R.string.AverageConsumption));
                listitem.put(VALUE, Formats.formatConsumptionWithUnit(averageConsumption));
                listitems.add(listitem);
            }
        }

        double mpermonth = stats.getMileagePerMonth();
        if (mpermonth != 0)  {
            Map<String, Object> listitem = new HashMap<>(2);
            listitem.put(CAPTION, getString(R.string.MonthlyMileage));
            listitem.put(VALUE, Formats.formatMileageRoundedWithUnit(mpermonth));
            listitems.add(listitem);
        }
        double mperyear = stats.getMileagePerYear();
        if (mperyear != 0)  {
            Map<String, Object> listitem = new HashMap<>(2);
            listitem.put(CAPTION, getString(R.string.YearlyMileage));
            listitem.put(VALUE, Formats.formatMileageRoundedWithUnit(mperyear));
            listitems.add(listitem);
        }
        double costpermileage = stats.getCostPerDistance();
        if (costpermileage != 0)  {
            Map<String, Object> listitem = new HashMap<>(2);
            // The caption string takes the distance unit as a format argument, giving a caption
            // with the unit in it.
            listitem.put(CAPTION, getString(R.string.CostPerDistance, Main.prefs.getDistanceUnit()));
            listitem.put(VALUE, Formats.formatCurrencyExtraAccuracyWithUnit(costpermileage));
            listitems.add(listitem);
        }
        double costpermonth = stats.getAverageMonthlyCost();
        if (costpermonth != 0)  {
            Map<String, Object> listitem = new HashMap<>(2);
            listitem.put(CAPTION, getString(R.string.CostPerMonth));
            listitem.put(VALUE, Formats.formatCurrencyRoundedWithUnit(costpermonth));
            listitems.add(listitem);
        }
        // Unlike the rows above, total cost is always added, even when it is 0.
        double totalcost = stats.getTotalCost();
        Map<String, Object> listitem = new HashMap<>(2);
        listitem.put(CAPTION, getString(R.string.TotalCost));
        listitem.put(VALUE, Formats.formatCurrencyWithUnit(totalcost));
        listitems.add(listitem);

        Date lastRefillDate = stats.getLastRefillDate();
        double lastRefillMileage = stats.getLastRefillMileage();
        // The last-refill row needs both a date and a nonzero mileage, but only the mileage is
        // displayed.
        if (lastRefillDate != null && lastRefillMileage != 0)  {
            Map<String, Object> listitem2 = new HashMap<>(2);
            listitem2.put(CAPTION, getString(R.string.LastRefill));
            listitem2.put(VALUE, Formats.formatMileageWithUnit(lastRefillMileage));
            listitems.add(listitem2);
        }
        double nextRefillMileage = stats.getNextRefillMileage();
        if (nextRefillMileage != 0) {
            Map<String, Object> listitem2 = new HashMap<>(2);
            listitem2.put(CAPTION, getString(R.string.NextRefill));
            listitem2.put(VALUE, Formats.formatMileageWithUnit(nextRefillMileage));
            listitems.add(listitem2);
        }
        // Tells the ListView that listitems changed so it redraws the rows.
        listadapter.notifyDataSetChanged();
    }


    private void showDatePicker(final TextView dateView) {
        // Focus can arrive again while a dialog is already open; this early return keeps it to one
        // picker.
        if (dlg != null) return;
        final Calendar cal = Calendar.getInstance();

        // The same comparison, repeated in onDateSet, decides which stored date seeds the picker
        // and which one is overwritten.
        if (dateView.equals(fromDateView))
            cal.setTime(fromDate);
        else
            cal.setTime(toDate);

        dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only year, month and day are replaced, so the time of day from the seeded date
                // is kept; month is zero-based as in Calendar.
                cal.set(year, month, day);
                if (dateView.equals(fromDateView))
                    fromDate = cal.getTime();
                else
                    toDate = cal.getTime();
                updateFields();
                updateStats();
                // Dismissing fires the listener below, which clears dlg so a later focus can open
                // a new picker.
                dlg.dismiss();
            }
        },cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // Clearing dlg here also covers cancelling the dialog, not only choosing a date.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { dlg = null; }
        });
        dlg.show();
    }

    private void fillCategories() {
        final List<String> categories = new ArrayList<>();
        // Position 0 is the all-categories entry and the database categories follow it, so
        // positions line up with this list.
        categories.add(getString(R.string.AllCategories));
        categories.addAll(amdb.getCategories());

        Spinner spinner = (Spinner) findViewById(R.id.categorySpinner);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        spinner.setPrompt(getString(R.string.SelectCategory));
        int index = 0;
        // Reselects the current category; an empty or null category keeps position 0.
        if (category != null && category.length() != 0) {
            index = categories.indexOf(category);
        }
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 // ArrayAdapter reports each item's position as its id, so id 0 is the
                 // all-categories entry and other ids index categories directly.
                 if (id == 0) {
                    category = null;
                } else {
                    category = categories.get((int)id);
                }
                updateStats();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }


    private void fillDateIntervalSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.dateIntervalSpinner);

        // The switch in onItemSelected depends on this order: all dates, this quarter, last
        // quarter, this year, last year.
        List<String> intervals = new ArrayList<>();
        intervals.add(getString(R.string.AllDates));
        intervals.add(getString(R.string.ThisQuarter));
        intervals.add(getString(R.string.LastQuarter));
        intervals.add(getString(R.string.ThisYear));
        intervals.add(getString(R.string.LastYear));

        spinner.setPrompt(getString(R.string.SelectChartType));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, intervals);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case starts from the current date and time, and the time of day carries
                // into the computed bounds.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                switch (position) {
                case 0:
                    // All dates runs from the first recorded date to now, falling back to today
                    // when nothing is stored.
                    fromDate = amdb.getFirstDate();
                    // no entries yet
                    if (fromDate == null) fromDate = new Date();
                    toDate = new Date();
                    break;
                case 1: //this quarter
                    toDate = new Date();

                    // The day is set to 1 before the month so a day such as the 31st cannot roll
                    // over when moved into a shorter month.
                    cal.set(Calendar.DAY_OF_MONTH,  1);
                    // Integer division maps months to quarters, e.g. May (month 4) gives quarter 1
                    // and month 3, so the range starts on April 1.
                    int quarter = cal.get(Calendar.MONTH)/3;
                    cal.set(Calendar.MONTH,  quarter*3);
                    fromDate = cal.getTime();
                    break;
                case 2: //last quarter
                    cal.set(Calendar.DAY_OF_MONTH,  1);
                    quarter = cal.get(Calendar.MONTH)/3;
                    cal.set(Calendar.MONTH,  quarter*3);

                    // Stepping back one day from the first day of this quarter gives the previous
                    // quarter's last day, e.g. April 1 becomes March 31.
                    cal.add(Calendar.DAY_OF_MONTH,  -1);
                    toDate = cal.getTime();
                    cal.add(Calendar.DAY_OF_MONTH,  +1);
                    // Going back to the quarter start and then three months back gives the
                    // previous quarter's first day, e.g. April 1 becomes January 1.
                    cal.add(Calendar.MONTH,  -3);
                    fromDate = cal.getTime();
                    break;
                case 3: //this year
                    toDate = new Date();
                    cal.set(Calendar.DAY_OF_MONTH,  1);
                    cal.set(Calendar.MONTH,  Calendar.JANUARY);
                    fromDate = cal.getTime();
                    break;
                case 4: //last year
                    cal.set(Calendar.DAY_OF_MONTH,  1);
                    cal.set(Calendar.MONTH,  Calendar.JANUARY);
                    // January 1 of this year minus one day is December 31 of last year, which
                    // becomes toDate.
                    cal.add(Calendar.DAY_OF_MONTH,  -1);
                    toDate = cal.getTime();
                    cal.add(Calendar.DAY_OF_MONTH,  +1);
                    // Returning to January 1 and then going back one year gives the first day of
                    // last year.
                    cal.add(Calendar.YEAR,  -1);
                    fromDate = cal.getTime();
                    break;
                }
                // Writes the new bounds into the date fields before recalculating the statistics
                // for them.
                updateFields();
                updateStats();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database connection that onCreate opened.
        amdb.close();
    }
}
