/*
 * Lists the stored cars and lets the user add, delete or rename one. A database helper is opened
 * in onCreate for the car currently selected in prefs and closed in onDestroy. The list is
 * refilled from it on every resume and after each change. A tap on a row opens the same context
 * menu as a long press. The chosen row's name is found by using its id as an index into the car
 * list. Each change sets RESULT_OK for the caller.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.ActionBarListActivity;

public class CarsActivity extends ActionBarListActivity {
	private AutoMobilDB amdb;
	/**
	 * Menu ids are offset from Menu.FIRST. The two must stay distinct because
	 * onContextItemSelected switches on them.
	 */
	private static final int DELETE_ID = Menu.FIRST+1;
	private static final int RENAME_ID = Menu.FIRST+2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cars);
		amdb = new AutoMobilDB(this);
		amdb.open(Main.prefs.getCar());
		
		registerForContextMenu(getListView());
		
		((Button)findViewById(R.id.addCar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(CarsActivity.this, NewCarActivity.class));
			}
		});

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refilling here shows a car added in NewCarActivity once this screen is back in front.
		fillCars();
	}

	private void fillCars() {
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, amdb.getCars()));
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
			// ArrayAdapter item ids equal row positions, so the id indexes a freshly fetched
			// getCars list; for example, id 2 is the third car, as long as the order matches the
			// one shown.
			menu.setHeaderTitle(amdb.getCars().get((int)myinfo.id));
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			menu.add(0, RENAME_ID,0,R.string.Rename);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final String car=amdb.getCars().get((int) info.id);

		switch (item.getItemId()) {
		case DELETE_ID:
			new AlertDialog.Builder(this).setMessage(getString(R.string.ConfirmDeleteCar,car))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // user clicked ok
                    amdb.setCar(car);
                    amdb.deleteRecords(null);
					amdb.deleteRecurringCosts(null);
					amdb.deleteReminders(null);
                    fillCars();
                    setResult(RESULT_OK);
                }
            }).show();

			return true;
		case RENAME_ID:
			renameCar(car);
			return true;
		}
		// Returning false leaves item ids this menu did not add to other handlers.
		return false;
	}

	private void renameCar(final String car) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Rename);
		builder.setMessage(getString(R.string.Rename)+" "+car);
		final EditText carnameinput = new EditText(this);
		carnameinput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		carnameinput.setText(car);
		carnameinput.selectAll();
		builder.setView(carnameinput);
		
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newname=carnameinput.getText().toString();
				// The dialog closes after OK even when the input is empty, so the user has to
				// choose Rename again.
				if(newname.length()==0){
					MessageDialog.show(CarsActivity.this,R.string.EnterCarName);
					return;
				}
				// If the new name equals the car's own name, both the duplicate check and the DB
				// rename are skipped.
				if(!newname.equals(car)){
					if(amdb.existsCar(newname)){
						MessageDialog.show(CarsActivity.this, getString(R.string.CarNameExists,newname));
						return;
					}
					amdb.setCar(car);
					amdb.renameCar(newname);
				}
				// The prefs selection is set to the new name for any renamed car, including when
				// the name was left unchanged.
				Main.prefs.setCar(newname);
				fillCars();
				setResult(RESULT_OK);
			}
		});
		builder.show();
	}
}
