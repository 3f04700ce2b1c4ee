/*
 * Lists the reminders of the current car, filtered by a category spinner placed in the action bar.
 * The user can open a reminder for editing, add a new one through the menu, or delete one from its
 * context menu. Each row is a map holding the reminder's text under TITLE and its database id
 * under ID, and clicks and menu actions read the id back from that map. The spinner is rebuilt in
 * onResume, and its selection callback calls fillList, which reloads the rows for the chosen
 * category.
 */
package com.zenrolia.automobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.util.ActionBarListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemindersListActivity extends ActionBarListActivity
{
    private static final String TAG = "AutoMobile.RemindersList";
    private static final String ID = "ID";
    private static final String TITLE = "TITLE";
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;

    /**
     * Rows backing the SimpleAdapter; the list object is kept and refilled in place so that the
     * adapter keeps seeing it.
     */
    private final ArrayList<Map<String, Object>> listitems = new ArrayList<Map<String, Object>>();
    private SimpleAdapter listadapter;
    private AutoMobilDB amdb;
    private Spinner spinnerCategories;
    /**
     * The selected category filter; null means the "all categories" entry.
     */
    private String category;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        spinnerCategories = new Spinner(this);

        getSupportActionBar().setCustomView(spinnerCategories);
        // Shows the category spinner as a custom view together with the title and the up arrow.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        setTitle(R.string.Reminders);
        setContentView(R.layout.reminders);
        amdb = new AutoMobilDB(this);
        amdb.open(Main.prefs.getCar());

        listadapter = new SimpleAdapter(this, listitems, android.R.layout.simple_list_item_1, new String[] {TITLE},
                new int[] {android.R.id.text1});
        setListAdapter(listadapter);
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        fillCategories();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // For SimpleAdapter the row id equals its position, so the id locates the row's map.
        Map<String, Object> record = getRowItemMap(id);
        int recid = (Integer) record.get(ID);

        Intent i = new Intent(this, ReminderActivity.class);
        i.putExtra(ReminderActivity.RECORDID, recid);
        startActivity(i);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getRowItemMap(long position)
    {
        return (Map<String, Object>) getListView().getItemAtPosition((int) position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuItem newItem = menu.add(Menu.NONE, INSERT_ID, Menu.NONE, R.string.Add);
        // The shortcut is '3' on a numeric keypad and 'a' on a full keyboard.
        newItem.setShortcut('3', 'a');
        newItem.setIcon(android.R.drawable.ic_menu_add);
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case INSERT_ID:
            startActivity(new Intent(this, ReminderActivity.class));
            return true;
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info;
        super.onCreateContextMenu(menu, view, menuInfo);
        // Without adapter context info, the failure is logged and no menu is shown.
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, "menu", e);
            return;
        }
        if (view.equals(getListView()))
        {
            Map<String, Object> record = getRowItemMap(info.id);
            int recid = (Integer) record.get(ID);
            // The header shows the reminder's text as freshly read from the database.
            AMReminder rem = amdb.getReminder(recid);
            menu.setHeaderTitle(rem.toString());
            menu.add(0, DELETE_ID, 0, R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
        case DELETE_ID:
            final Map<String, Object> record = getRowItemMap(info.id);
            final int recid = (Integer) record.get(ID);
            // The row is removed from the database and the list is reloaded for the current
            // filter.
            amdb.deleteReminder(recid);
            fillList();
            return true;
        }
        // Returns false for any other item, so it is not treated as handled.
        return false;
    }

    private void fillList()
    {
        Log.v(TAG, "fillList started");
        listitems.clear();
        for (AMReminder rec : amdb.getReminders(category))
        {
            // A capacity of 2 fits the two keys that each row stores.
            Map<String, Object> map = new HashMap<String, Object>(2);
            map.put(TITLE, rec.toString());
            map.put(ID, rec.id);
            listitems.add(map);
        }
        // This is needed because the adapter's list was changed directly.
        listadapter.notifyDataSetChanged();
        Log.v(TAG, "fillList finished");
    }

    private void fillCategories()
    {
        final List<String> categories = new ArrayList<String>();
        // Position 0 is the "all" entry, so the stored categories start at position 1.
        categories.add(getString(R.string.AllCategories));

        categories.addAll(amdb.getCategories());

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategories.setAdapter(spinnerArrayAdapter);
        spinnerCategories.setPrompt(getString(R.string.SelectCategory));
        // Reselects the previous category after the spinner is rebuilt, for example on return from
        // the editor.
        int selected = 0; // allPos
        if (category != null && category.length() != 0)
        {
            selected = categories.indexOf(category);
        }
        spinnerCategories.setSelection(selected);
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Entry 0 clears the filter; any other id indexes categories, since ArrayAdapter
                // ids equal positions.
                if (id == 0)
                    category = null;
                else
                    category = categories.get((int) id);
                fillList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the database opened in onCreate.
        amdb.close();
    }

}
