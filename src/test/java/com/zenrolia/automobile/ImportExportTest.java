/*
 * Covers exporting a car to CSV and to a Palm database under the external "automobile" folder,
 * importing both back, the PalmDatabase byte format itself, and database backup and restore.
 * Storage is marked mounted before each test, because export and import use external storage.
 * Imports and backups report their result in a dialog once their background work ends.
 * waitForMessage therefore polls for a shown alert that isn't a ProgressDialog before reading its
 * message. Imported data is checked by reopening the car's database.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.util.PalmDatabase;
import com.zenrolia.automobile.util.PalmRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ImportExportTest extends AppTestBase {
    /**
     * Folder the exports are written to and the import chooser lists files from.
     */
    private File folder;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "automobile");
    }

    private Main startAndClick(int button) {
        Main main = startMain().get();
        click(main.findViewById(button));
        return main;
    }

    /** Picks the file in the chooser and waits for the import's result message. */
    private String importFile(Main main, int button, int file) throws Exception {
        click(main.findViewById(button));
        shadowOf(latestAlert()).clickOnItem(file);
        return waitForMessage();
    }

    private static String waitForMessage() throws Exception {
        // A ProgressDialog can be the latest alert while the work runs. Without excluding it, the
        // wait could end early and read no result message.
        waitFor(() -> latestAlert() != null && latestAlert().isShowing() && !(latestAlert() instanceof android.app.ProgressDialog));
        return latestMessage();
    }

    private List<AMRecord> records(String car) {
        AutoMobilDB db = openDb(car);
        List<AMRecord> records = db.getRecords(null);
        db.close();
        return records;
    }

    /**
     * The partial refill's note holds a comma and double quotes, which CSV has to quote and
     * escape. Together with the forgotten refill, the round trip covers both refill flags and
     * awkward text.
     */
    private void storeGolfWithRefillKinds() {
        AMRecord partial = record(day(2024, 4, 1), 11500, 12.5, 20, "Fuel", "partial, \"quoted\"");
        partial.setPartialRefill();
        AMRecord forgotten = record(day(2024, 5, 1), 12500, 0, 0, null, "forgot");
        forgotten.setForgottenRefill();
        storeGolf();
        storeCar("Golf", partial, forgotten);
    }

    @Test
    public void csvExportImportsIntoAnotherCarOnceAndSkipsBadRows() throws Exception {
        storeGolfWithRefillKinds();
        startAndClick(R.id.buttonExportCSV);
        File csv = new File(folder, "Golf.csv");
        assertEquals(context.getString(R.string.Exported, csv.getAbsolutePath()), latestMessage());

        // Copy starts with one record dated 2000, so the imported six follow it: subList(1, 7)
        // lines up with Golf's four seeded plus two added records.
        storeCar("Copy", record(day(2000, 1, 1), 1, 0, 0, null, null));
        Main main = startMain().get();
        assertEquals("6 records imported.", importFile(main, R.id.buttonImportCSV, 0));
        assertEquals(records("Golf"), records("Copy").subList(1, 7));
        // Importing the same file again adds nothing, so rows already present are skipped.
        assertEquals("0 records imported.", importFile(main, R.id.buttonImportCSV, 0));

        // Of the three data rows only the last, with note "late" in the seventh column, is
        // imported. The first has an unreadable date and the second an odometer of 5. The chooser
        // lists this file at index 1, after Golf.csv.
        Files.write(new File(folder, "bad.csv").toPath(), ("Date,Odometer\n"
                + "xx,13000\n01/06/2024,5\n01/06/2024,13000,10,,,,late\n").getBytes());
        assertEquals("1 records imported.", importFile(main, R.id.buttonImportCSV, 1));
        assertEquals("late", records("Copy").get(7).note);
    }

    @Test
    public void palmExportImportsUnderANewNameOrOverwrites() throws Exception {
        storeGolf();
        AutoMobilDB db = openDb("Golf");
        // A recurring cost with category and note, a future negative refund and a reminder, so the
        // Palm export has to carry all three kinds of data.
        AMRecurringCost insurance = new AMRecurringCost();
        insurance.cost = 300;
        insurance.category = "Insurance";
        insurance.note = "yearly";
        db.addRecurringCost(insurance);
        AMRecurringCost refund = new AMRecurringCost();
        refund.date = day(2030, 1, 1);
        refund.cost = -45.5;
        db.addRecurringCost(refund);
        AMReminder reminder = new AMReminder();
        reminder.note = "inspection";
        db.addReminder(reminder);
        db.close();
        Main main = startAndClick(R.id.buttonExportPalm);
        assertEquals(context.getString(R.string.Exported, new File(folder, "Golf.pdb").getAbsolutePath()), latestMessage());

        click(main.findViewById(R.id.buttonImportPalm));
        shadowOf(latestAlert()).clickOnItem(0);
        assertEquals(context.getString(R.string.CarExists, "Golf"), latestMessage());
        // Neutral picks a fresh name, "Golf 1", instead of overwriting, and Main switches to the
        // imported car.
        clickButton(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(context.getString(R.string.ImportedCar, "Golf 1"), waitForMessage());
        assertEquals("Golf 1", main.getTitle().toString());

        db = openDb("Golf 1");
        List<AMRecord> imported = db.getRecords(null);
        assertEquals(4, imported.size());
        // Golf's third seeded record comes back with mileage, refill and note intact.
        assertEquals(11000, imported.get(2).mileage, 0.001);
        assertEquals(35, imported.get(2).refill, 0.001);
        assertEquals("Aral", imported.get(2).note);
        assertEquals("Service", imported.get(3).category);
        assertEquals(300, db.getRecurringCosts(null).get(0).cost, 0.001);
        assertEquals("Insurance", db.getRecurringCosts(null).get(0).category);
        assertEquals(-45.5, db.getRecurringCosts(null).get(1).cost, 0.001);
        assertEquals("inspection", db.getReminders(null).get(0).note);
        db.close();

        click(main.findViewById(R.id.buttonImportPalm));
        shadowOf(latestAlert()).clickOnItem(0);
        // Positive overwrites Golf. It still has four records and the car count stays two, so
        // overwriting adds no car.
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitForMessage();
        assertEquals(4, records("Golf").size());
        db = openDb("Golf");
        assertEquals(2, db.getCars().size());
        db.close();
    }

    @Test
    public void palmDatabaseReadsASlowStreamAndSavesTheAppInfoItLoaded() throws Exception {
        PalmDatabase pdb = new PalmDatabase("AutoMobilDBGolf", "KfzV", "DATA");
        for (String data : new String[] {"first", "second"}) {
            PalmRecord rec = new PalmRecord();
            rec.setData(data.getBytes());
            rec.setCategory("Fuel");
            pdb.addPalmRecord(rec);
        }
        byte[] saved = pdb.save();
        PalmDatabase read = new PalmDatabase();
        // Each read returns at most 7 bytes, so readIn has to keep reading until it holds the full
        // length rather than trust one read.
        read.readIn(new DataInputStream(new ByteArrayInputStream(saved) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 7)); // a few bytes per read
            }
        }), saved.length);
        assertEquals(2, read.size());

        // the same file with an appinfo 2 bytes longer: the record offsets move along
        int first = (int) PalmDatabase.intFromBytes(saved, 78);
        byte[] wider = new byte[saved.length + 2];
        System.arraycopy(saved, 0, wider, 0, first);
        System.arraycopy(saved, first, wider, first + 2, saved.length - first);
        for (int at = 78; at < 94; at += 8)
            System.arraycopy(PalmDatabase.intToBytes(PalmDatabase.intFromBytes(saved, at) + 2), 0, wider, at, 4);
        read.load(wider);
        PalmDatabase again = new PalmDatabase();
        // Saving what was loaded from the wider file and loading that again must still succeed and
        // give back the first record's data.
        assertTrue(again.load(read.save()));
        assertEquals("first", new String(again.getPalmRecord(0).getData()));
    }

    /**
     * The backup copies the database from its device path under the data directory (a folder of
     * the build in the tests, see pom.xml): arrange it the way a device has it.
     */
    private void arrangeDevicePaths() throws Exception {
        File databases = new File(Environment.getDataDirectory(), "data/com.zenrolia.automobile/databases");
        databases.getParentFile().mkdirs();
        // createSymbolicLink fails if the path already exists, so any earlier link or folder is
        // removed first.
        Files.deleteIfExists(databases.toPath());
        Files.createSymbolicLink(databases.toPath(), context.getDatabasePath("data").getParentFile().toPath());
    }

    @Test
    public void savingARecordBacksUpTheDatabase() throws Exception {
        storeGolf();
        arrangeDevicePaths();
        EntryActivity entry = clickAndOpen(startMain().get(), R.id.buttonAdd, EntryActivity.class);
        type(entry, R.id.editMileage, "11600");
        // No backup exists before the save; it appears afterwards in the background, hence the
        // wait.
        assertFalse(AutoMobilDB.isBackupAvailable());
        shadowOf(entry).clickMenuItem(android.view.Menu.FIRST);
        waitFor(() -> AutoMobilDB.isBackupAvailable());
    }

    @Test
    public void restoreBringsBackTheBackup() throws Exception {
        storeGolf();
        arrangeDevicePaths();

        Main main = startAndClick(R.id.buttonBackup);
        assertEquals(context.getString(R.string.BackupDone), waitForMessage());
        // The restore button is shown only once a backup is available.
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRestore).getVisibility());

        AutoMobilDB db = openDb("Golf");
        // A record is deleted after the backup, so the restore can be seen bringing the count back
        // from 3 to 4.
        db.deleteRecord(db.getRecords(null).get(3).id);
        db.close();
        assertEquals(3, records("Golf").size());

        click(main.findViewById(R.id.buttonRestore));
        assertTrue(latestMessage().startsWith("Restore the backup of "));
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.RestoreDone), waitForMessage());
        assertEquals(4, records("Golf").size());
    }
}
