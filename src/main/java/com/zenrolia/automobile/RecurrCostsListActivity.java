/*
 * Lists the recurring costs of the car selected in Main.prefs, filtered by a category spinner.
 * Each row is a map with TITLE for display and ID for the database id, and a row's list id is used
 * as its position to get that map back. fillList rebuilds the rows and runs from the spinner's
 * selection callback and after a delete; onResume rebuilds the spinner, so returning from
 * RecurrCostActivity refreshes the rows. Tapping a row opens RecurrCostActivity for that id, the
 * Add menu item opens it with no id, and a long press offers Delete.
 */
package com.zenrolia.automobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.util.ActionBarListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Shows a list of recorded currcosts
public class RecurrCostsListActivity extends ActionBarListActivity {
    /**
     * INSERT_ID belongs to the options menu and DELETE_ID to the context menu; each is handled by
     * its own selection method.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    /**
     * Keys of each row map: TITLE is bound to text1 by the adapter, and ID holds the record's
     * database id.
     */
    private static final String TITLE="TITLE";
    private static final String ID="ID";
    private static final String TAG="AutoMobile.RecurrCostsList";

    private AutoMobilDB amdb; // Main Class to access currcosts DB
    private final ArrayList<Map<String,Object>> listitems = new ArrayList<Map<String,Object>>(); // adapter data
    private SimpleAdapter listadapter; // list adapter
    /**
     * null means all categories; otherwise it is the category name passed to getRecurringCosts.
     */
    private String category; // selected category for filter

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recurrcosts);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get car db
        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());

        // create adapter from array list
        listadapter = new SimpleAdapter(this,listitems,android.R.layout.simple_list_item_1,new String[] { TITLE }, new int[] { android.R.id.text1});
        setListAdapter(listadapter);

        // Long presses on rows go to onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the spinner here lets its selection callback call fillList, so edits made in
        // RecurrCostActivity show on return.
        fillCategories();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // show currcost for selected entry
        int recordid=(Integer)getRowItemMap(id).get(ID);
        Intent i = new Intent(this, RecurrCostActivity.class);
        i.putExtra(RecurrCostActivity.RECORDID, recordid);
        startActivity(i);
    }

    private Map<String,Object> getRowItemMap(long id)
    {
        // SimpleAdapter uses the row position as its item id, so the id works as a position here.
        return (Map<String,Object>)getListView().getItemAtPosition((int)id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Shown as an action bar icon when there is room, with shortcut keys 3 and a.
        menu.add(0,INSERT_ID,0,R.string.Add)
                .setShortcut('3', 'a')
                .setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case INSERT_ID:
                // add new currcost
                Intent i = new Intent(this, RecurrCostActivity.class);
                startActivity(i);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        // Only rows of the list view itself get the Delete entry, headed by the record's text.
        if (v.equals(getListView())) {
            // show menu for currcost entry

            int recordid=(Integer)getRowItemMap(info.id).get(ID);
            AMRecurringCost rec=amdb.getRecurringCost(recordid);
            // use string representation as header
            menu.setHeaderTitle(rec.toString());
            menu.add(0, DELETE_ID, 0, R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case DELETE_ID:
                // delete selected record and refresh list
                int recordid=(Integer)getRowItemMap(info.id).get(ID);
                amdb.deleteRecurringCost(recordid);
                // The list is refilled so the deleted row disappears.
                fillList();
                return true;
        }
        // Other item ids are reported as not handled.
        return false;
    }

    private void fillList() {
        Log.v(TAG, "fillList started");

        // The map list is the adapter's own data, so it is cleared and refilled in place, and
        // notifyDataSetChanged then redraws it.
        listitems.clear();
        List<AMRecurringCost> recs=amdb.getRecurringCosts(category);
        for (AMRecurringCost rec : recs) {
            // just show short info text for each currcost
            HashMap<String,Object> map=  new HashMap<String,Object>(2);
            map.put(TITLE, rec.toString());
            map.put(ID, rec.getID()); // store db id in hashmap for later reference
            listitems.add(map); // use as adapter data
        }
        listadapter.notifyDataSetChanged(); // refresh list
        Log.v(TAG, "fillList finished");

    }

    private void fillCategories() {
        final List<String> categories=new ArrayList<String>();
        // add "all categories" entry, use it if clicked here
        categories.add(getString(R.string.AllCategories));
        categories.addAll(amdb.getCategories());
        final Spinner spinnerCategory = (Spinner) findViewById(R.id.spinnerCategories);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(adapter);
        spinnerCategory.setPrompt(getString(R.string.SelectCategory));
        // A null or empty filter selects position 0; otherwise the stored category is selected
        // again so the filter survives onResume.
        spinnerCategory.setSelection((category == null || category.length() == 0) ? 0 : categories.indexOf(category));
        // refresh filter list on selection change
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // ArrayAdapter ids equal positions, so id 0 is the all-categories entry and clears
                // the filter; for example, id 2 selects the second real category.
                if(id==0)
                    category=null;
                else
                    category=categories.get((int)id);
                fillList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        amdb.close();
    }

}
