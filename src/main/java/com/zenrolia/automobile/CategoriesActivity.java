/*
 * Lists the categories held by the database helper, which is opened for the car selected in prefs,
 * and lets the user delete or rename one. The helper is opened in onCreate and closed in
 * onDestroy, and the list is refilled on each resume and after each change. A tap on a row opens
 * the same context menu as a long press. Deleting offers two choices. One removes the category's
 * records, recurring costs and reminders. The other calls removeCategory only. Each change sets
 * RESULT_OK.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.ActionBarListActivity;

public class CategoriesActivity extends ActionBarListActivity {
	private AutoMobilDB amdb;
	/**
	 * Menu ids are offset from Menu.FIRST and must stay distinct for the switch in
	 * onContextItemSelected.
	 */
	private static final int DELETE_ID = Menu.FIRST+1;
	private static final int RENAME_ID = Menu.FIRST+2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		amdb = new AutoMobilDB(this);
		amdb.open(Main.prefs.getCar());
		registerForContextMenu(getListView());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume so it matches the current database contents.
		fillCategories();
	}

	private void fillCategories() {
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, amdb.getCategories()));
	}


	@Override
	protected void onDestroy() {
		amdb.close();
		super.onDestroy();
	}


	@Override
	protected void onListItemClick(ListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);
		openContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		if (view.equals(getListView())) {
			AdapterView.AdapterContextMenuInfo myinfo=(AdapterView.AdapterContextMenuInfo)info;
			// The row id equals its ArrayAdapter position, so it indexes a freshly fetched
			// getCategories list, as long as the order matches the one shown.
			menu.setHeaderTitle(amdb.getCategories().get((int)myinfo.id));
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			menu.add(0, RENAME_ID,0,R.string.Rename);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final String cat=amdb.getCategories().get((int) info.id);

		switch (item.getItemId()) {
		case DELETE_ID:
			new AlertDialog.Builder(this).setMessage(getString(R.string.ConfirmDeleteCategory,cat))
			.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // user clicked ok
                    amdb.deleteRecords(cat);
					amdb.deleteRecurringCosts(cat);
					amdb.deleteReminders(cat);
					fillCategories();
					setResult(RESULT_OK);
                }
            }).setNeutralButton(R.string.MoveRecordsToUnfiled, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The neutral button calls removeCategory only, with none of the delete calls.
					// Dismissing the dialog changes nothing.
					amdb.removeCategory(cat);
					fillCategories();
					setResult(RESULT_OK);
				}
			}).show();

			return true;
		case RENAME_ID:
			renameCategory(cat);
			return true;
		}
		// Returning false leaves item ids this menu did not add to other handlers.
		return false;
	}

	private void renameCategory(final String cat) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.Rename)+" "+cat);
		final EditText catnameinput = new EditText(this);
		catnameinput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		catnameinput.setText(cat);
		catnameinput.selectAll();
		builder.setView(catnameinput);
		
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newname=catnameinput.getText().toString();
				// With empty input a message is shown and nothing is renamed. The dialog still
				// closes, so Rename must be chosen again.
				if(newname.length()==0){
					MessageDialog.show(CategoriesActivity.this,R.string.EnterCategoryName);
					return;
				}
				
				// No check for an existing or unchanged name is made here; both the old and the
				// new name go straight to renameCategory.
				amdb.renameCategory(cat,newname);
				fillCategories();
				setResult(RESULT_OK);
			}
		});
		builder.show();
	}
}
