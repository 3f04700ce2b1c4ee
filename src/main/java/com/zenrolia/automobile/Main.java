package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.Prefs;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.Register;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: shows the selected car and leads to every screen.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, AutoMobilDB.BackupRestoreDoneNotification {

    /** Beta builds skip the registration check; this build keeps it in force. */
    public static final boolean BETA = false;

    /** The preferences that every screen and Formats read, created when Main starts. */
    public static Prefs prefs;

    private static final int NEW_CAR = 1;
    private static final String CSV = ".csv";
    private static final String PDB = ".pdb";
    /** Buttons that open a screen, and their screens. */
    private static final int[] SCREEN_BUTTONS = {R.id.buttonAdd, R.id.buttonLog, R.id.buttonStats,
            R.id.buttonChart, R.id.buttonRecurrCosts, R.id.buttonReminders, R.id.buttonCars, R.id.buttonCategories,
            R.id.buttonCurrencies, R.id.buttonSettings, R.id.buttonRegister};
    private static final Class<?>[] SCREENS = {EntryActivity.class, LogActivity.class, StatsActivity.class,
            ChartActivity.class, RecurrCostsListActivity.class, RemindersListActivity.class, CarsActivity.class,
            CategoriesActivity.class, CurrencyActivity.class, SettingsActivity.class, AboutActivity.class};
    private static final int[] BUTTONS = {R.id.buttonExportCSV, R.id.buttonImportCSV, R.id.buttonExportPalm,
            R.id.buttonImportPalm, R.id.buttonBackup, R.id.buttonRestore, R.id.buttonAbout};

    /** Reminders put off with "remind again": not shown again while the app runs. */
    private static final Set<Integer> dismissedReminders = new HashSet<Integer>();

    private Spinner carSpinner;
    private boolean askingForCar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        setContentView(R.layout.main);
        carSpinner = (Spinner) findViewById(R.id.carSpinner);
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.setCar((String) parent.getItemAtPosition(position));
                setTitle(prefs.getCar());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        for (int id : SCREEN_BUTTONS)
            findViewById(id).setOnClickListener(this);
        for (int id : BUTTONS)
            findViewById(id).setOnClickListener(this);

        Register.showNag(this, Register.createLicenseChecker(this));
        checkReminders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Selects a car that exists (or asks for a new one when there is none) and shows it.
     */
    private void refresh() {
        findViewById(R.id.buttonRestore).setVisibility(AutoMobilDB.isBackupAvailable() ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonRegister).setVisibility(Register.isRegistered(this) ? View.GONE : View.VISIBLE);
        AutoMobilDB amdb = new AutoMobilDB(this);
        amdb.open(prefs.getCar());
        List<String> cars = amdb.getCars();
        amdb.close();
        if (cars.isEmpty()) {
            if (!askingForCar) {
                askingForCar = true;
                startActivityForResult(new Intent(this, NewCarActivity.class), NEW_CAR);
            }
            return;
        }
        if (!cars.contains(prefs.getCar()))
            prefs.setCar(cars.get(0));
        setTitle(prefs.getCar());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cars);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carSpinner.setAdapter(adapter);
        carSpinner.setSelection(cars.indexOf(prefs.getCar()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != NEW_CAR)
            return;
        askingForCar = false;
        if (resultCode == RESULT_OK && data != null)
            prefs.setCar(data.getStringExtra(NewCarActivity.CAR));
        else
            finish(); // the app needs a car
    }

    /**
     * Shows the first due reminder of any car that was not put off.
     */
    public void checkReminders() {
        AutoMobilDB amdb = new AutoMobilDB(this);
        amdb.open(prefs.getCar());
        for (String car : amdb.getCars()) {
            amdb.setCar(car);
            for (AMReminder reminder : amdb.getReminders(null)) {
                if (!dismissedReminders.contains(reminder.id) && reminder.isDue(amdb)) {
                    amdb.close();
                    new ReminderDialog(this, car, reminder).show();
                    return;
                }
            }
        }
        amdb.close();
    }

    public void reminderDismissed(AMReminder reminder) {
        dismissedReminders.add(reminder.id);
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < SCREEN_BUTTONS.length; i++) {
            if (view.getId() == SCREEN_BUTTONS[i]) {
                startActivity(new Intent(this, SCREENS[i]));
                return;
            }
        }
        switch (view.getId()) {
            case R.id.buttonExportCSV:
                export(CSV);
                break;
            case R.id.buttonImportCSV:
                chooseImportFile(CSV);
                break;
            case R.id.buttonExportPalm:
                export(PDB);
                break;
            case R.id.buttonImportPalm:
                chooseImportFile(PDB);
                break;
            case R.id.buttonBackup:
                AutoMobilDB.backup(this);
                break;
            case R.id.buttonRestore:
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.ConfirmRestore,
                                DateFormat.getDateTimeInstance().format(AutoMobilDB.getBackupDate())))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AutoMobilDB.restore(Main.this);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.buttonAbout:
                new AboutActivityFragment().show(getSupportFragmentManager(), "about");
                break;
        }
    }

    @Override
    public void backupRestoreDone(boolean restore) {
        MessageDialog.show(this, restore ? R.string.RestoreDone : R.string.BackupDone);
        refresh();
    }

    /** The folder of exports, imports and the backup. */
    private static File getAutomobileDir() {
        return new File(Environment.getExternalStorageDirectory(), "automobile");
    }

    private void export(String extension) {
        File dir = getAutomobileDir();
        dir.mkdirs();
        AutoMobilDB amdb = new AutoMobilDB(this);
        amdb.open(prefs.getCar());
        File file = new File(dir, amdb.getCarFileName() + extension);
        boolean done = extension.equals(CSV) ? amdb.exportCSV(this, file) : amdb.exportPDB(this, file);
        amdb.close();
        MessageDialog.show(this, getString(done ? R.string.Exported : R.string.ExportFailed, file.getAbsolutePath()));
    }

    private void chooseImportFile(final String extension) {
        File dir = getAutomobileDir();
        final File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.endsWith(extension);
            }
        });
        if (files == null || files.length == 0) {
            MessageDialog.show(this, getString(R.string.NoFiles, extension, dir.getAbsolutePath()));
            return;
        }
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        new AlertDialog.Builder(this)
                .setTitle(extension.equals(CSV) ? R.string.ImportCSV : R.string.ImportPalm)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (extension.equals(CSV))
                            startImport(files[which], false, false);
                        else
                            importPDB(files[which]);
                    }
                })
                .show();
    }

    /**
     * A Palm file names its car. Where that car exists, the user chooses between overwriting it
     * and importing under a new name.
     */
    private void importPDB(final File file) {
        String car = AutoMobilDB.getCarNameForPDB(file);
        if (car == null) {
            MessageDialog.show(this, getString(R.string.ImportFailed, file.getAbsolutePath()));
            return;
        }
        AutoMobilDB amdb = new AutoMobilDB(this);
        amdb.open(prefs.getCar());
        boolean exists = amdb.existsCar(car);
        amdb.close();
        if (!exists) {
            startImport(file, true, false);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.CarExists, car))
                .setPositiveButton(R.string.Overwrite, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startImport(file, true, true);
                    }
                })
                .setNeutralButton(R.string.NewName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startImport(file, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Imports off the UI thread, with a progress dialog whose cancel stops the import.
     */
    private void startImport(final File file, final boolean palm, final boolean overwrite) {
        final AutoMobilDB amdb = new AutoMobilDB(this);
        amdb.open(prefs.getCar());

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.Importing);
        progress.setMessage(file.getName());
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        amdb.cancelOperation();
                    }
                });
        progress.show();

        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.setMessage((String) msg.obj);
            }
        };
        final Handler errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                MessageDialog.show(Main.this, (String) msg.obj);
            }
        };
        final Handler doneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.dismiss();
                if (palm) {
                    if (msg.arg1 > 0) {
                        prefs.setCar(amdb.getCar());
                        MessageDialog.show(Main.this, getString(R.string.ImportedCar, amdb.getCar()));
                    }
                } else if (msg.arg1 < 0) {
                    MessageDialog.show(Main.this, getString(R.string.ImportFailed, file.getAbsolutePath()));
                } else {
                    MessageDialog.show(Main.this, getString(R.string.Imported, msg.arg1));
                }
                amdb.close();
                refresh();
            }
        };
        new Thread(new Runnable() {
            public void run() {
                int result;
                if (palm)
                    result = amdb.importPDB(Main.this, file, overwrite, progressHandler, errorHandler) ? 1 : 0;
                else
                    result = amdb.importCSV(file, progressHandler);
                doneHandler.sendMessage(doneHandler.obtainMessage(0, result, 0));
            }
        }).start();
    }
}
