package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.util.ActionBarListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the records of the selected car, filtered by category and by a text in the note. Each
 * row shows the date and the items that the user chose.
 */
public class LogActivity extends ActionBarListActivity implements IRefreshable {

    /** What one place of a log row shows. */
    public enum LogItemType {
        MILEAGE(R.string.Odometer),
        TRIP(R.string.Trip),
        REFILL(R.string.Refill),
        COST(R.string.Cost),
        FUELPRICE(R.string.FuelPrice),
        CONSUMPTION(R.string.Consumption),
        CATEGORY(R.string.Category),
        NOTE(R.string.Note);

        private final int resid;

        LogItemType(int resid) {
            this.resid = resid;
        }
    }

    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int LOGITEM_ID = Menu.FIRST + 2;
    private static final int[] ITEM_VIEWS = {R.id.logItem0, R.id.logItem1, R.id.logItem2, R.id.logItem3};

    /** The items of a row; the stored choice replaces these defaults. */
    private final LogItemType[] logItems = {LogItemType.MILEAGE, LogItemType.REFILL, LogItemType.COST,
            LogItemType.CONSUMPTION};
    private AutoMobilDB amdb;
    private ResourceCursorAdapter adapter;
    private Spinner spinnerCategories;
    private EditText searchText;
    private String category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        spinnerCategories = new Spinner(this);
        getSupportActionBar().setCustomView(spinnerCategories);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.log);

        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());
        setTitle(amdb.getCar());
        Main.prefs.getLogItems(logItems);

        adapter = new ResourceCursorAdapter(this, R.layout.logrow, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.logDate)).setText(Formats.formatDate(amdb.getDate(cursor)));
                for (int i = 0; i < logItems.length; i++)
                    ((TextView) view.findViewById(ITEM_VIEWS[i])).setText(formatItem(logItems[i], cursor));
            }
        };
        setListAdapter(adapter);
        registerForContextMenu(getListView());

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The category spinner's new adapter reports its selection, which refreshes the list.
        fillCategories();
    }

    @Override
    public void refresh() {
        adapter.changeCursor(amdb.getRecordsCursor(category, searchText.getText().toString()));
    }

    private String formatItem(LogItemType type, Cursor cursor) {
        int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        double refill = amdb.getRefill(cursor);
        switch (type) {
            case MILEAGE:
                return Formats.formatMileageWithUnit(amdb.getMileage(cursor));
            case TRIP:
                return Formats.formatMileageWithUnit(amdb.getDeltaMileage(rowId));
            case REFILL:
                return refill == 0 ? "" : Formats.formatRefill(refill) + " " + Main.prefs.getRefillUnit();
            case COST:
                return Formats.formatCurrencyWithUnit(amdb.getCost(cursor));
            case FUELPRICE:
                return refill == 0 ? "" : Formats.formatFuelPriceWithUnit(amdb.getCost(cursor) / refill);
            case CONSUMPTION:
                double value = amdb.getConsumptionOrFuelEconomy(rowId, Main.prefs.useFuelEconomy());
                if (value == 0)
                    return "";
                return Main.prefs.useFuelEconomy() ? Formats.formatFuelEconomyWithUnit(value)
                        : Formats.formatConsumptionWithUnit(value);
            case CATEGORY:
                String cat = amdb.getCategory(cursor);
                return cat == null ? "" : cat;
            default:
                String note = amdb.getNote(cursor);
                return note == null ? "" : note;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        showEntry((int) id);
    }

    /** Opens the record in the entry dialog, or a new record for id 0. */
    private void showEntry(int recordId) {
        EntryActivity.EntryFragment entry = new EntryActivity.EntryFragment();
        entry.recordId = recordId;
        entry.show(getSupportFragmentManager(), "entry");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, INSERT_ID, Menu.NONE, R.string.Add)
                .setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        for (int i = 0; i < logItems.length; i++)
            menu.add(Menu.NONE, LOGITEM_ID + i, Menu.NONE, getString(R.string.LogItem, i + 1));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == INSERT_ID) {
            showEntry(0);
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id >= LOGITEM_ID && id < LOGITEM_ID + logItems.length) {
            chooseLogItem(id - LOGITEM_ID);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lets the user pick what the given place of each row shows. */
    private void chooseLogItem(final int place) {
        final LogItemType[] types = LogItemType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = getString(types[i].resid);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.LogItem, place + 1))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logItems[place] = types[which];
                        Main.prefs.setLogItems(logItems);
                        refresh();
                    }
                })
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view.equals(getListView())) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(amdb.getRecord((int) info.id).toString());
            menu.add(0, DELETE_ID, 0, R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (item.getItemId() == DELETE_ID) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            amdb.deleteRecord((int) info.id);
            refresh();
            return true;
        }
        return false;
    }

    private void fillCategories() {
        final List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.AllCategories));
        categories.addAll(amdb.getCategories());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategories.setAdapter(spinnerAdapter);
        spinnerCategories.setPrompt(getString(R.string.SelectCategory));
        spinnerCategories.setSelection(category == null ? 0 : Math.max(0, categories.indexOf(category)));
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = position == 0 ? null : categories.get(position);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        amdb.close();
        super.onDestroy();
    }
}
