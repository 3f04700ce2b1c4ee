/*
 * Keeps a vehicle logbook in one SQLite database. It has three tables: mileage/refill records,
 * recurring costs and reminders, each row with an autoincrement _id and a car name. An instance is
 * bound to one car by open(car) or setCar, and most queries, plus every insert and update, use
 * that name. Changing it redirects later calls. open must run first because it creates the
 * database handle. Dates are stored as yyyy-MM-dd text, so text comparison and ORDER BY DATE
 * follow calendar order. On top of this it derives distances and consumption, imports and exports
 * CSV and PDB files, and copies the raw database file for backup and restore.
 */
package com.zenrolia.automobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrolia.automobile.BuildConfig;
import com.zenrolia.automobile.Main;
import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.automobile.util.PalmDatabase;
import com.zenrolia.automobile.util.PalmRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

public class AutoMobilDB {
	
	/**
	 * Name of the backup copy kept in an "automobile" directory on external storage; the backup
	 * task, isBackupAvailable and getBackupDate all build the same path from it.
	 */
	public final static String BACKUPNAME = "db.backup";
	
	/**
	 * Reset to false at the start of importCSV and importPDB and set by cancelOperation(); the
	 * import loops test it between records, and exportPDB tests it once after writing.
	 */
	private boolean cancelOperation = false;
	
    /**
     * Column names shared by all three tables. The cursor readers and ContentValues builders look
     * columns up by these strings. Tables are only created "if not exists", so an existing
     * database keeps the old names, and renaming a constant here would stop matching it.
     */
    private static final String CAR = "car";
    private static final String DATE = "date";
    private static final String ODOMETER = "odometer";
    private static final String NOTE = "note";
    private static final String REFILL = "refill";
    private static final String COST = "cost";
    private static final String CATEGORY = "category";
    private static final String FLAGS = "flags";
    private static final String ENDDATE = "enddate";
    /**
     * The column is named "interval" but holds a day count: the recurring-cost interval
     * (setInterval/getIntervalInt) and the reminder's intervaldays.
     */
    private static final String INTERVALDAYS = "interval";
    private static final String INTERVALMILEAGE = "intervalmileage";
    
    /**
     * CREATE_INDICES_IF_NOT_EXISTS and onUpgrade repeat these table names as literals, so a rename
     * has to be made in all three places.
     */
    private static final String MAIN_TABLE = "automobile";
    private static final String RECURRING_COSTS_TABLE = "automobilerecurr";
    private static final String REMINDERS_TABLE = "automobilereminder";
    
    /**
     * Record rows require car, date and odometer, while refill, cost, note, category and flags may
     * be NULL; "if not exists" lets the statement run against an existing file without error.
     */
    private static final String MAIN_DATABASE_CREATE =
        "create table if not exists "+MAIN_TABLE+" (_id integer primary key autoincrement, "
        + CAR + " text not null,"
        + DATE + " text not null,"
        + ODOMETER + " real not null,"
        + REFILL + " real,"  
        + COST + " real,"
        + NOTE + " text,"
        + CATEGORY + " text,"
        + FLAGS + " integer);";

    /**
     * Recurring costs need both a start and an end date and an integer day interval; open reruns
     * this statement, so a database file lacking the table gains it on the next open.
     */
    private static final String RECURR_DATABASE_CREATE_IF_NOT_EXISTS =
        "create table if not exists "+RECURRING_COSTS_TABLE+" (_id integer primary key autoincrement, "
        + CAR + " text not null,"
        + DATE + " text not null,"
        + ENDDATE + " text not null,"
        + INTERVALDAYS + " int not null,"
        + COST + " real,"
        + NOTE + " text,"
        + CATEGORY + " text,"
        + FLAGS + " integer);";
    
    /**
     * Unlike the main table, a reminder's date and odometer may be NULL, while both the day
     * interval and the mileage interval are required.
     */
    private static final String REMINDER_DATABASE_CREATE_IF_NOT_EXISTS =
        "create table if not exists "+REMINDERS_TABLE+" (_id integer primary key autoincrement, "
        + CAR + " text not null,"
        + DATE + " text,"
        + ODOMETER + " real,"
        + INTERVALDAYS + " int not null,"
        + INTERVALMILEAGE + " real not null,"
        + NOTE + " text,"
        + CATEGORY + " text,"
        + FLAGS + " integer);";
    
    /**
     * Three statements joined by ";"; createIndices splits them apart. String.split drops the
     * trailing empty piece, so exactly three statements reach execSQL.
     */
    private static final String CREATE_INDICES_IF_NOT_EXISTS =
    	"create index if not exists mainindex on automobile(car);"+
        "create index if not exists recurindex on automobilerecurr(car);"+
        "create index if not exists remindex on automobilereminder(car);";

    /**
     * File name of the SQLite database; BackupRestoreDBTask rebuilds the on-disk path from this
     * name, so the two must agree.
     */
    private static final String DATABASE_NAME = "data";

    /**
     * Raising this value makes the helper call onUpgrade, which drops all three tables and every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;
    

    /**
     * Needed only to build the DatabaseHelper inside open.
     */
    private final Context mCtx;

    private static final String TAG = "AutoMobile.AutoMobileDB";

    private String car;			// Name of the car associated with this instance
    
    // DB handling stuff
    private DatabaseHelper mDbHelper;
    /**
     * Set by open; null before it, so every query, insert, update and delete requires a prior
     * open.
     */
    private SQLiteDatabase mDb;
    
    // Date handling
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Opens or creates the "data" database at DATABASE_VERSION. A new file gets all three tables
     * in onCreate, and a version change wipes and recreates them.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
        	// Write-ahead logging is turned off on every open (and in onCreate), so committed data
        	// stays in the main database file. The backup task copies only that one file.
        	db.disableWriteAheadLogging();
        	super.onOpen(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file is new; indices are not created here but by open,
        	// which calls createIndices after the helper returns.
        	db.disableWriteAheadLogging();
            db.execSQL(MAIN_DATABASE_CREATE);
            createRecurrCostsTable(db);
            createRemindersTable(db);
        }
        
        /**
         * Also called by open on every start, relying on "if not exists" to do nothing when the
         * table is present.
         */
        public void createRecurrCostsTable(SQLiteDatabase db) {
            db.execSQL(RECURR_DATABASE_CREATE_IF_NOT_EXISTS);
        }
        
        public void createRemindersTable(SQLiteDatabase db) {
            db.execSQL(REMINDER_DATABASE_CREATE_IF_NOT_EXISTS);
        }
        
        /**
         * Must run after the three tables exist, since each index names one of them; open calls it
         * after the table creation calls.
         */
        public void createIndices(SQLiteDatabase db) {
        	// execSQL runs a single statement.
        	for (String index : CREATE_INDICES_IF_NOT_EXISTS.split(";"))
        		db.execSQL(index);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS automobile");
            db.execSQL("DROP TABLE IF EXISTS automobilerecurr");
            db.execSQL("DROP TABLE IF EXISTS automobilereminder");
            onCreate(db);
        }
    }

    /**
     * Does no database work; the instance is unusable for queries until open is called.
     */
    public AutoMobilDB(Context ctx) {
        this.mCtx = ctx;
    }
    

    
    /**
     * Set the car name of this instance.
     */
    public void setCar(String car) {
    	this.car = car;
    }

    /**
     * Get the car name of this instance.
     */
    public String getCar() {
    	return car;
    }
    
    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public AutoMobilDB open(String car) throws SQLException {
    	// Create or open DB
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates the file (triggering onCreate) or upgrades it as needed, and
        // throws SQLException if it can be neither opened nor created.
        mDb = mDbHelper.getWritableDatabase();
        
        // Update the DB if necessary
        mDbHelper.createRecurrCostsTable(mDb);
        // These "if not exists" calls run on every open, so a file missing the recurring-cost or
        // reminder table or any index gains it without a version change.
        mDbHelper.createRemindersTable(mDb);
        mDbHelper.createIndices(mDb);
        // The car must be set before isElectric runs, because that query filters on getCar(); the
        // result is cached in Main.prefs for the rest of the app.
        setCar(car);
        // Store the type of car in prefs
        Main.prefs.isElectric = isElectric();
        return this;
    }

    /**
     * Closing the helper also closes mDb; a later open builds a fresh helper and handle. Calling
     * close before open dereferences a null helper.
     */
    public void close() {
        mDbHelper.close();
    }

    
    /**
     * Delete the record with the given rowId
     * 
     * @param rowId
     *            id of record to delete
     */
    public void deleteRecord(int rowId) {
        // rowId is an int, so it is concatenated as a plain number; an id that does not exist
        // deletes nothing and raises no error.
        mDb.delete(MAIN_TABLE, "_id=" + (rowId), null);
    }
    
    /**
     * Same as deleteRecord but against the recurring-cost table; there is no car filter, so any
     * car's row with this id is removed.
     */
    public void deleteRecurringCost(int rowId) {
        mDb.delete(RECURRING_COSTS_TABLE, "_id=" + (rowId), null);
    }
    
    public void deleteReminder(int rowId) {
        mDb.delete(REMINDERS_TABLE, "_id=" + (rowId), null);
    }
    
    /**
     * Delete all (or those from a category)
     */
    public void deleteRecords(String category) {
   	 	// Delete all records for this car
        if (category==null || category.length()==0)
        	mDb.delete(MAIN_TABLE, CAR+"=?", new String[] {getCar()});
        else mDb.delete(MAIN_TABLE, CAR+"=? and "+CATEGORY+"=?", new String[] {getCar(), category});
   }

    /**
     * As in deleteRecords above: a null or empty category removes every recurring cost of the
     * current car, otherwise only that category. Rows of other cars are never touched.
     */
    public void deleteRecurringCosts(String category) {
   	 	// Delete all records for this car
        if (category==null || category.length()==0)
        	mDb.delete(RECURRING_COSTS_TABLE, CAR+"=?", new String[] {getCar()});
        else mDb.delete(RECURRING_COSTS_TABLE, CAR+"=? and "+CATEGORY+"=?", new String[] {getCar(), category});
   }
    
    /**
     * Reminder counterpart of deleteRecords; importPDB calls all three with null to clear a car
     * before reloading it.
     */
    public void deleteReminders(String category) {
   	 	// Delete all records for this car
        if (category==null || category.length()==0)
        	mDb.delete(REMINDERS_TABLE, CAR+"=?", new String[] {getCar()});
        else mDb.delete(REMINDERS_TABLE, CAR+"=? and "+CATEGORY+"=?", new String[] {getCar(), category});
   }

    
    /*
     * Cars
     */
    /**
     * Return all cars as String
     * 
     * @return list of all car names
     */
    public List<String> getCars() {
    	
    	List<String> cars=new ArrayList<String>();
    	Cursor cur=null;

    	// DISTINCT over the car column of the main table, sorted by name, across all cars rather
    	// than only the current one. A car with only recurring costs or reminders does not appear.
    	try
        {
    		// query DB
            cur=mDb.query(true, 
                    MAIN_TABLE, 
                    new String[] {CAR }, 
                    null, 
                    null, 
                    null, 
                    null, 
                    CAR, 
                    null);
            
            // count is read once and the loop steps exactly that many rows; with no rows
            // moveToFirst fails and the loop body never runs.
            int count=cur.getCount();

            cur.moveToFirst();
            // Iterate over query result
            for (int i=0; i<count; i++) {
            	String carname=cur.getString(cur.getColumnIndexOrThrow(CAR));
            	// NULL or empty car names are left out of the list.
            	if (carname!=null && carname.length()!=0)
            		cars.add(carname);
            	cur.moveToNext();
            }
        } catch (SQLException e) {
            // An SQL error is only logged; the caller gets whatever names were collected before
            // it, possibly an empty list.
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (cur != null && !cur.isClosed())
        		cur.close();
        }  
        return cars;
    }
    
    /**
     * Check if car exists 
     */
    public boolean existsCar(String carID) {
    	// Only the main table is consulted, so a car that has only recurring costs or reminders is
    	// reported as absent.
    	Cursor mCursor = null;
    	try
        {
    		// query DB
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[] {CAR }, 
                        CAR+"=?", 
                        new String[] {carID}, 
                        null, 
                        null, 
                        null, 
                        null);
            // The cursor is closed by the finally block even though the method returns here.
            return mCursor.getCount()!=0;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        // Reached only after an SQL error has been logged.
        return false;
    }
    
    /**
     * Rename car
     */
    public void renameCar(String newName) {
        // Renames the current car in all three tables and then rebinds this instance to the new
        // name. If newName already belongs to another car, the rows of both end up under one name.
        try
        {
        	// Change 
        	ContentValues updateValues = new ContentValues();
        	updateValues.put(CAR, newName);
            // Matching uses the field car as it was before the rename; the field is changed only
            // after all three updates have returned.
            mDb.update(MAIN_TABLE, updateValues, CAR+"=?", new String[] {car});
            mDb.update(RECURRING_COSTS_TABLE, updateValues, CAR+"=?", new String[] {car});
            mDb.update(REMINDERS_TABLE, updateValues, CAR+"=?", new String[] {car});
            // Set name accordingly
    		car=newName;
    	} catch (SQLException e) {
    		// If an update throws, car keeps its old name, so this instance still points at the
    		// rows that were not renamed.
    		Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
    	}
    }

    
    /*
     * Categories
     */
    /**
     * Return all categories as String. Check main and recurring cost tables.
     * 
     * @return list of all categories
     */
    public List<String> getCategories() {
    	
    	// Merges distinct categories of the current car from the main and recurring-cost tables;
    	// reminders are not consulted. Main-table categories come first in sorted order, then new
    	// recurring ones in their own order. Example: main {Fuel, Tires} and recurring {Insurance,
    	// Tires} give [Fuel, Tires, Insurance].
    	List<String> categories=new ArrayList<String>();
    	Cursor cur=null;
    	
    	try
        {
    		// query main DB
    		cur=mDb.query(true, 
                    MAIN_TABLE, 
                    new String[] {CATEGORY }, 
                    CAR+"=?", 
                    new String[] {getCar()}, 
                    null, 
                    null, 
                    CATEGORY, 
                    null);

            int count=cur.getCount();
            cur.moveToFirst();
            
            // Iterate over query result
            for (int i=0; i<count; i++) {
            	String category=cur.getString(cur.getColumnIndexOrThrow(CATEGORY));
            	if (category!=null && category.length()!=0)
            		categories.add(category);
            	cur.moveToNext();
            }
            // The first cursor is closed here because cur is reused; the finally block then only
            // has to close the second one.
            cur.close();
            
            // query recurring cost DB
    		cur=mDb.query(true, 
    				RECURRING_COSTS_TABLE, 
                    new String[] {CATEGORY }, 
                    CAR+"=?", 
                    new String[] {getCar()}, 
                    null, 
                    null, 
                    CATEGORY, 
                    null);
    		
    		count=cur.getCount();
    		cur.moveToFirst();
            // Iterate over query result
    		for (int i=0; i<count; i++) {
    			String category=cur.getString(cur.getColumnIndexOrThrow(CATEGORY));
    			// contains() keeps a category present in both tables from appearing twice; NULL
    			// and empty categories are skipped as in the first pass.
    			if (category!=null && category.length()!=0 && !categories.contains(category))
    				categories.add(category);
    			cur.moveToNext();
    		}
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (cur != null && !cur.isClosed())
        		cur.close();
        }          
        return categories;
    }
    
    /*
     * Records
     */
    /**
     * Return a list of all the records of this car, optionally of one category
     * 
     * @return list of records
     */
    public List<AMRecord> getRecords(String category) {
    	// Results are ordered by date and then odometer; a null or empty category means all
    	// records of the current car.
    	Log.v(TAG, "getRecords "+getCar()+" started");
    	
    	List<AMRecord> records=new ArrayList<AMRecord>();
        Cursor mCursor = null;
        // The category is added as a bound parameter, so params must list the values in
        // placeholder order: car first, then category.
        String where = CAR+"=?";
        String[] params = new String[] {getCar()};
        // Category defined? Add it to WHERE
        if (category!=null && category.length()!=0) {
        	where+=" and "+CATEGORY+"=?";
        	params = new String[] {getCar(), category};
        }
        
    	try
        {
            // The selected columns include _id, which is unique, so the DISTINCT flag never
            // removes a row here.
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        null, 
                        where, 
                        params, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            int count=mCursor.getCount();
            mCursor.moveToFirst();
            // Iterate over query result
            for (int i=0; i<count; i++) {
            	AMRecord record=new AMRecord();
            	setRecordFromCursor(record, mCursor);
            	records.add(record);
            	mCursor.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        // Uses the field car directly, which is the same value getCar() returns.
        Log.v(TAG, "getRecords "+car+" finished");
        return records;
    }

    /**
     * Same filtering as getRecords but ordered by start date only; rows with equal dates come back
     * in no defined order.
     */
    public List<AMRecurringCost> getRecurringCosts(String category) {
    	Log.v(TAG, "getRecurringCosts "+getCar()+" started");
    	
    	List<AMRecurringCost> records=new ArrayList<AMRecurringCost>();
        Cursor mCursor = null;
        String where = CAR+"=?";
        String[] params = new String[] {getCar()};
        // Category defined? Add it to WHERE
        if (category!=null && category.length()!=0) {
        	where+=" and "+CATEGORY+"=?";
        	params = new String[] {getCar(), category};
        }
        
    	try
        {
            // Every column is read, since setRecurrCostFromCursor needs the end date and interval
            // as well.
            mCursor =
                mDb.query(true, 
                		RECURRING_COSTS_TABLE, 
                        null,
                        where, 
                        params, 
                        null, 
                        null, 
                        DATE, 
                        null);
            
            int count=mCursor.getCount();
            mCursor.moveToFirst();
            // Iterate over query result
            for (int i=0; i<count; i++) {
            	AMRecurringCost record=new AMRecurringCost();
            	setRecurrCostFromCursor(record, mCursor);
            	records.add(record);
            	mCursor.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        Log.v(TAG, "getRecurringCosts "+car+" finished");
        return records;
    }

    /**
     * No ORDER BY is given, so reminders come back in whatever order SQLite produces.
     */
    public List<AMReminder> getReminders(String category) {
    	Log.v(TAG, "getReminders "+getCar()+" started");
    	
    	List<AMReminder> records=new ArrayList<AMReminder>();
        Cursor mCursor = null;
        String where = CAR+"=?";
        String[] params = new String[] {getCar()};
        // Category defined? Add it to WHERE
        if (category!=null && category.length()!=0) {
        	where+=" and "+CATEGORY+"=?";
        	params = new String[] {getCar(), category};
        }
        
    	try
        {
            // Reminders whose date is NULL pass through setReminderFromCursor, which parses the
            // date column.
            mCursor =
                mDb.query(true, 
                		REMINDERS_TABLE,
                        null, 
                        where, 
                        params, 
                        null, 
                        null, 
                        null,
                        null);
            
            int count=mCursor.getCount();
            mCursor.moveToFirst();
            // Iterate over query result
            for (int i=0; i<count; i++) {
            	AMReminder record=new AMReminder();
            	setReminderFromCursor(record, mCursor);
            	records.add(record);
            	mCursor.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        Log.v(TAG, "getReminders "+car+" finished");
        return records;
    }
    
    /**
     * @param category category or null
     * @param searchString string to search in note field or null
     * @return cursor
     */
    public Cursor getRecordsCursor(String category, String searchString) {
    	// Unlike the list methods, this returns an open cursor that the caller must close, or null
    	// after an SQL error.
    	Log.v(TAG, "getRecordsCursor started");

    	List<String> params=new ArrayList<String>();
        params.add(getCar());
        String where = CAR+"=?";
        // The search term is wrapped in % and matched with LIKE, so it may appear anywhere in the
        // note. A % or _ inside it acts as a wildcard too.
        if (searchString!=null && searchString.length()!=0) {
        	where+=" AND "+NOTE + " LIKE ?";
        	// Parameters are collected in placeholder order. Example: search "oil", category
        	// "Service" gives "car=? AND note LIKE ? and category=?" with [car, "%oil%",
        	// "Service"].
        	params.add("%"+searchString+"%");
        }
        if (category!=null && category.length()!=0) {
        	where+=" and "+CATEGORY+"=?";
        	params.add(category);
        }

        try
        {
            // The cursor carries every column, which the getDate/getMileage/... helpers below
            // expect.
            Cursor mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        null, 
                        where, 
                        params.toArray(new String[params.size()]), 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);

            Log.v(TAG, "getRecordsCursor finished");
            // Not closed here; ownership passes to the caller.
            return mCursor;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
            // Callers receive null rather than an exception when the query fails.
            return null;
        }
    }

   /**
    * Count number (optionally for a category)
    */
    public int getRecordCount(String category) {
    	// Counts by selecting just _id and reading the cursor size; a null or empty category
    	// counts every record of the current car.
    	Cursor mCursor = null;
    	String where=CAR+"=?";
    	String[] params = new String[] {getCar()};
    	// Category defined? Add it to WHERE
    	if (category!=null && category.length()!=0) {
    		where+=" and "+CATEGORY+"=?";
    		params = new String[] {getCar(), category};
    	}
    	
    	try
        {
            // Only _id is fetched to keep the rows small; DISTINCT has no effect because _id is
            // unique.
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{"_id"}, 
                        where, 
                        params, 
                        null, 
                        null, 
                        null, 
                        null);
            // The finally block still closes the cursor after this return.
            return mCursor.getCount();
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return 0;
    }
    
    /**
     * Return a AMRecord object representing one record
     * 
     * @param rowId
     *            id of record to retrieve
     * @return matching record or null if not found
     */
    public AMRecord getRecord(int rowId) {
    	// Looks a record up by id alone, whatever car it belongs to; null when the id is absent or
    	// the query fails.
    	Cursor mCursor = null;
        AMRecord record = null;
        try
        {
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        null, 
                        "_id=" + rowId, 
                        null, 
                        null, 
                        null, 
                        null, 
                        null);
            
            // moveToFirst fails on an empty result, so record stays null for an unknown id.
            if (mCursor.moveToFirst())
            	record=getRecord(mCursor);
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return record;
    }
    
    /**
     * Same pattern as getRecord(int) for the recurring-cost table, testing the count instead of
     * moveToFirst.
     */
    public AMRecurringCost getRecurringCost(int rowId) {
    	Cursor mCursor = null;
        AMRecurringCost record = null;
        try
        {
            mCursor =
                mDb.query(true, 
                		RECURRING_COSTS_TABLE, 
                        null, 
                        "_id=" + rowId, 
                        null, 
                        null, 
                        null, 
                        null, 
                        null);
            
            // At most one row can match, since _id is the primary key.
            if (mCursor.getCount()>0) {
            	mCursor.moveToFirst();
            	record=new AMRecurringCost();
            	setRecurrCostFromCursor(record, mCursor);
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return record;
    }
    
    /**
     * Reminder lookup by id with no car filter; returns null if not found or on error.
     */
    public AMReminder getReminder(int rowId) {
    	Cursor mCursor = null;
        AMReminder record = null;
        try
        {
            mCursor =
                mDb.query(true, 
                		REMINDERS_TABLE, 
                        null, 
                        "_id=" + rowId, 
                        null, 
                        null, 
                        null, 
                        null, 
                        null);
            
            if (mCursor.getCount()>0) {
            	mCursor.moveToFirst();
            	record=new AMReminder();
            	setReminderFromCursor(record, mCursor);
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return record;
    }
    
    /**
     * Reads the cursor's current row without moving it; the caller positions the cursor. All
     * main-table columns must be present, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public AMRecord getRecord(Cursor cursor) {
    	AMRecord record=new AMRecord();
    	setRecordFromCursor(record, cursor);
    	return record;
    }

    /**
     * Add a new record
     * 
     * @param record new record
     * @return id if record was added
     */
    public int addRecord(AMRecord record) {
        // The row is stored under this instance's current car, whatever car the record was loaded
        // from.
        ContentValues initialValues = getRecordValues(record);
        // insert returns the new row id, or -1 on failure; the cast to int keeps that -1.
        return (int)mDb.insert(MAIN_TABLE, null, initialValues);
    }
    
    /**
     * Add a new record
     * 
     * @param record new record
     * @return id if record was added
     */
    public int addRecurringCost(AMRecurringCost record) {
        // Recurring-cost insert; the start and end dates of the record must be non-null because
        // both are formatted.
        ContentValues initialValues = getRecurrCostValues(record);
        return (int)mDb.insert(RECURRING_COSTS_TABLE, null, initialValues);
    }
    
    /**
     * Reminder insert under the current car; returns the new id or -1.
     */
    public int addReminder(AMReminder record) {
        ContentValues initialValues = getReminderValues(record);
        return (int)mDb.insert(REMINDERS_TABLE, null, initialValues);
    }

    /**
     * Update an existing record
     * 
     * @param record record to be updated
     */
    public void updateRecord(final AMRecord record) {
        // All columns are rewritten, including car, so updating a row loaded under another car
        // moves it to the current one.
        ContentValues args = getRecordValues(record);

        // Check if record was there
        if (mDb.update(MAIN_TABLE, args, "_id=" + record.id, null)==0) {
  	        // A missing id is only logged; the caller is not told.
  	        Log.e(TAG, "Could not update record "+record.id+" (id not found)"); 
		}
    }
    
    /**
     * Matches by getID(); like updateRecord, it also rewrites the car column with the current car.
     */
    public void updateRecurringCost(final AMRecurringCost record) {
        ContentValues args = getRecurrCostValues(record);

        // Check if record was there
        if (mDb.update(RECURRING_COSTS_TABLE, args, "_id=" + record.getID(), null)==0) {
  	        Log.e(TAG, "Could not update record "+record.getID()+" (id not found)"); 
		}
    }
    
    /**
     * Reminder update by id; zero affected rows is logged, not reported.
     */
    public void updateReminder(final AMReminder record) {
        ContentValues args = getReminderValues(record);

        // Check if record was there
        if (mDb.update(REMINDERS_TABLE, args, "_id=" + record.id, null)==0) {
  	        Log.e(TAG, "Could not update record "+record.id+" (id not found)"); 
		}
    }

    
    /**
     * Check if date at given mileage already exists
     * @param date date (time ignored)
     * @param mileage mileage
     * @return true if record exists
     */
    public boolean recordExists(Date date, double mileage) {
    	// True if the current car has a record on the same day with exactly this odometer value.
    	// The date goes in as a quoted yyyy-MM-dd literal and the mileage as Java's double text,
    	// compared for exact REAL equality.
    	Cursor mCursor = null;
    	// WHERE for matching date
    	String where = CAR + "=? and "+DATE+"='"+dateFormat.format(date)+"'";
    	// Add matching mileage
		where+=" and "+ODOMETER+"="+mileage;
    	try
        {
            // Only the count matters, so the ORDER BY does not change the result.
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER}, 
                        where, 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            return mCursor.getCount()!=0;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
		return false;
    }
    
    /**
     * Check if record with same mileage and date already exists
     * @param record record
     * @return true if record already exists
     */
    public boolean recordExists(AMRecord record) {
    	// Date and mileage narrow the candidates in SQL, then AMRecord.equals decides. A record
    	// with the same day and reading but different other fields therefore does not count as
    	// existing.
    	Cursor mCursor = null;
    	// WHERE for matching date
    	String where = CAR + "=? and "+DATE+"='"+dateFormat.format(record.date)+"'";

    	// Add matching mileage
		where+=" and "+ODOMETER+"="+record.mileage;
    	try
        {
            mCursor =

                mDb.query(true, 
                        MAIN_TABLE, 
                        null, 
                        where, 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        null, 
                        null);
            
            // Each candidate is rebuilt from the cursor so it can be compared with equals against
            // the incoming record.
            int count=mCursor.getCount();
            mCursor.moveToFirst();
            // Returning true from inside the loop still closes the cursor through the finally
            // block.
            for (int i=0; i<count; i++) {
            	AMRecord r=new AMRecord();
            	setRecordFromCursor(r, mCursor);
            	// if same as record, return true
            	if (r.equals(record))
            		return true;
            	mCursor.moveToNext();
            }
            return false;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
		return false;
    }
    
    /**
     * Get maximum mileage before given date
     * @param date date to check up to (time ignored)
     * @return max mileage or 0
     */
    public double getMinMileageForDate(Date date) {

    	// Despite its name, this returns the odometer of the last record strictly before the given
    	// day, ordered by date then odometer. Example: records on earlier days at 11800 and 12000
    	// give 12000. Zero means nothing earlier exists, which newRecordFits treats as no lower
    	// bound.
    	double mileage=0;
    	Cursor mCursor = null;
        try
        {
        	// query DB for mileage of records before given date
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER}, 
                        CAR + "=? and "+DATE+"<'"+dateFormat.format(date)+"'", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            // sort list and get highest mileage
            if (mCursor.moveToLast()) {
            	// The last row is the highest reading on the latest earlier day, which is the
            	// overall maximum only if readings rise with date.
            	mileage=mCursor.getDouble(mCursor.getColumnIndexOrThrow(ODOMETER));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return mileage;
    }
    /**
     * Get lowest mileage after given date
     * @param date date to check from (time ignored)
     * @return min mileage or Double.MAX_VALUE
     */
    public double getMaxMileageForDate(Date date) {

    	// Returns the odometer of the first record strictly after the given day, the lowest
    	// reading on the earliest later day. Double.MAX_VALUE when nothing later exists, so
    	// newRecordFits sees no upper bound.
    	double mileage=Double.MAX_VALUE;
    	Cursor mCursor = null;
        try
        {
        	// query DB for mileage of records after given date
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER}, 
                        CAR + "=? and "+DATE+">'"+dateFormat.format(date)+"'", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            // sort list and get lowest mileage
            if (mCursor.moveToFirst()) {
            	// Records on the same day are excluded by the strict '>' and do not limit the
            	// result.
            	mileage=mCursor.getDouble(mCursor.getColumnIndexOrThrow(ODOMETER));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return mileage;
    }
    
    /**
     * Like getMinMileageForDate but inclusive ('<='), so records on the given day itself count; 0
     * when none exist.
     */
    public double getHighestMileageForDate(Date date) {

    	double mileage=0;
    	Cursor mCursor = null;
        try
        {
        	// query DB for mileage of records up to given date
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER}, 
                        CAR + "=? and "+DATE+"<='"+dateFormat.format(date)+"'", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            // sort list and get highest mileage
            if (mCursor.moveToLast()) {
            	mileage=mCursor.getDouble(mCursor.getColumnIndexOrThrow(ODOMETER));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return mileage;
    }
    
    /**
     * Only refill rows count: a NULL refill makes "refill!=0" NULL, so such rows are excluded
     * along with zero refills.
     */
    public double getHighestRefillMileageForDate(Date date) {

    	double mileage=0;
    	Cursor mCursor = null;
        try
        {
        	// query DB for mileage of refill records up to given date
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER}, 
                        CAR + "=?" + " and "+REFILL+"!=0" +" and "+DATE+"<='"+dateFormat.format(date)+"'", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            // sort list and get highest mileage
            if (mCursor.moveToLast()) {
            	mileage=mCursor.getDouble(mCursor.getColumnIndexOrThrow(ODOMETER));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return mileage;
    }
    
    /**
     * Return first mileage
     * @return mileage or 0 if nothing was found
     */
    public double getFirstMileage() {
    	// min() runs over all records of the car regardless of date, giving the lowest odometer
    	// ever entered.
    	Cursor mCursor=null;
    	double result=0;
        try
        {
            mCursor =
                mDb.query(MAIN_TABLE, 
                        new String[]{"min("+ODOMETER+")"}, 
                        CAR + "=?", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        null);
            
            if (mCursor.moveToFirst()) {
            	// Column 0 is the aggregate, since the query selects only the min() expression.
            	result=mCursor.getDouble(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return result;
    }
    
    /**
     * Return first date
     * @return first date
     */
    public Date getFirstDate() {
    	// min() over yyyy-MM-dd text yields the earliest day, because lexical order matches date
    	// order.
    	Cursor mCursor=null;
    	try
        {
            mCursor =
                mDb.query(MAIN_TABLE, 
                        new String[]{"min("+DATE+")"}, 
                        CAR + "=?", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        null);
            
            // min() yields one row even for a car without records, holding NULL.
            if (mCursor.moveToFirst() && !mCursor.isNull(0)) {
        		// Returns null when the car has no records, the stored text does not parse, or the
        		// query fails.
        		return dateFormat.parse(mCursor.getString(0));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } catch (ParseException e) {
            // mCursor is non-null here because only parse can throw ParseException, after the
            // query succeeded.
            Log.e(TAG, "invalid date "+ mCursor.getString(0), e);
		} finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
       return null;
    }

    
    /**
     * Distance since the previous refill, measured by odometer rather than date. Example: the
     * record at 15000 with refills at 14000 and 14500 gives 15000-14500 = 500. With no earlier
     * refill it falls back to the car's lowest reading, e.g. 15000-10000 = 5000.
     */
    public double getDeltaMileage(int rowId) {
    	AMRecord rec=getRecord(rowId);
    	if (rec==null)
    		return 0;
    	Cursor mCursor = null;
    	
    	// WHERE for matching REFILL
    	String where = CAR + "=?"+" and "+REFILL+"!=0";
		where+=" and "+ODOMETER+"<"+(rec.mileage-0.1);

		// The 0.1 margin in the WHERE excludes the record itself, and any reading within 0.1 below
		// it, from being its own predecessor.
		double previousMileage=0;
    	try
        {
    		// query DB for highest mileage
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{"max("+ODOMETER+")"}, 
                        where, 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        null, 
                        null);

            // max() without GROUP BY always yields one row, whose value is NULL when no refill
            // lies below this reading; then the first record is used below.
            if (mCursor.moveToLast() && !mCursor.isNull(0)) {
            	// The aggregate row is present and non-NULL, so a refill below the record exists.
            	previousMileage=mCursor.getDouble(0);
            	// Any record with refill!=0 counts as a predecessor here, partial refills
            	// included.
            	return rec.mileage-previousMileage;
            }
            
            // No previous recs - use first record instead
        	return rec.mileage-getFirstMileage();
    	} catch (SQLException e) {
    		Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
    	} finally {
    		if (mCursor != null && !mCursor.isClosed())
    			mCursor.close();
    	}
        return 0;
    }
    
    /**
     * Get mileage of previous record with REFILL!=0
     * @param rowId
     * @return previous mileage or 0
     */
    public double getLastRefillMileage(int rowId) {
    	// Same WHERE clause as getDeltaMileage, but returns the previous refill's odometer instead
    	// of the difference; 0 when the record id is unknown.
    	AMRecord rec=getRecord(rowId);
    	if (rec==null)
    		return 0;
    	Cursor mCursor = null;
    	
    	// WHERE for matching REFILL
    	String where = CAR + "=?"+" and "+REFILL+"!=0";
		where+=" and "+ODOMETER+"<"+(rec.mileage-0.1);

		double previousMileage=0;
    	try
        {
    		// query DB for highest mileage
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{"max("+ODOMETER+")"}, 
                        where, 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);

            // A max() query without GROUP BY yields a single row, so moveToLast lands on it and
            // the ORDER BY has no effect.
            if (mCursor.moveToLast())
            	previousMileage=mCursor.getDouble(0);
            
            return previousMileage;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
        return 0;
    }

    	
    /**
     * Get fuel consumption or fuel economy
     * @param rowId record ID
     * @return -> /100km or mpg
     */
    public double getConsumptionOrFuelEconomy(int rowId, boolean milesPerGallon) {
    	// Zero for an unknown id, a forgotten refill, a partial refill or a record without fuel.
    	// Consumption is only computed ending at a complete refill.
    	AMRecord rec=getRecord(rowId);
    	// no REFILL
    	if (rec==null || rec.isForgottenRefill() || rec.isPartialRefill() || rec.refill==0)
    		return 0;
		// The record's own refill volume starts the sum; the two-argument overload adds partial
		// and empty records behind it.
		return getConsumptionOrFuelEconomy(rec.mileage, rec.refill, milesPerGallon);
	}
    
    /**
     * Get fuel consumption or fuel economy, going back to the next (forgotten) refill
     * @return -> /100km or mpg
     */
    public double getConsumptionOrFuelEconomy(double mileage, double refill, boolean milesPerGallon) {
    	// Walks back from the nearest earlier record until it meets a full refill. Partial refills
    	// in between are added to the volume. Example: full at 10000, partial 20 at 10300, full 30
    	// at 10600. The walk gives 30+20 = 50 over 600, so 50/600*100 ≈ 8.33 per 100 or 600/50 =
    	// 12 per unit.
    	Cursor cur=null;
    	
    	// WHERE for records below given mileage
    	final String where = CAR + "=? and "+ODOMETER+"<"+(mileage-0.1);
    	// Starts equal to mileage so that, if nothing changes it, the difference is 0 and the
    	// result is 0.
    	double prevMileage=mileage;
    	
    	try
        {
            // Records are walked in date then odometer order, from the last one below the given
            // mileage backwards.
            cur=mDb.query(true, 
                    MAIN_TABLE, 
                    new String[]{"_id"}, 
                    where, 
                    new String[] {getCar()}, 
                    null, 
                    null, 
                    DATE+","+ODOMETER, 
                    null);
            
            // Iterate backwards over all recs till we find a fillup
            if (cur.moveToLast()) {
            	// Each step loads the full record by id through a separate query, while this
            	// cursor stays open.
            	AMRecord rec=getRecord(cur.getInt(cur.getColumnIndexOrThrow("_id")));
            	prevMileage=rec.mileage;
            	// Not a refill? then sum up, go backwards, and check next
            	while (rec.isPartialRefill() || rec.refill==0) {
            		// The volume of a partial or empty record is added before stepping back. The
            		// full refill that ends the loop is not added, because its fuel belongs to the
            		// previous interval.
            		refill+=rec.refill;
            		// When the cursor runs out before a full refill is found, the earliest
            		// record's reading is the start point and its volume is already in the sum.
            		if (cur.moveToPrevious()) {
            			rec=getRecord(cur.getInt(cur.getColumnIndexOrThrow("_id")));
            			prevMileage=rec.mileage;
            		}
            		else break;
            	}
            }
            else return 0;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (cur != null && !cur.isClosed()) {
        		cur.close();
        	}
        }  
        
        // A zero distance returns 0 and avoids division by zero.
        double mileageDif=mileage-prevMileage;
        if (mileageDif==0)
        	return 0;
    	if (milesPerGallon)			// Fuel economy
    		return mileageDif/refill;
    	// Units are whatever the records store: refill per 100 distance units, or distance per
    	// refill unit when milesPerGallon is set.
    	return refill/mileageDif*100.0;
	}
    
    /**
     * Get last fuel price in currency / l
     */
    public double getLastFuelPrice() {

    	// Price per unit of fuel taken from the record with the highest odometer that has both a
    	// refill and a cost. Example: cost 60 for 40 units gives 1.5.
    	double price=0;
    	Cursor cur = null;
    	
    	// NULL refill or cost makes the comparison NULL, so such rows are excluded together with
    	// zero values.
    	final String where = CAR + "=?"+" and "+REFILL+"<>0 and "+COST+"<>0";
    	
        try
        {
            cur =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER, REFILL, COST}, 
                        where, 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        ODOMETER, 
                        null);

            // Ordered by odometer rather than date, so the last row is the highest reading.
            if (cur.moveToLast()) {
            	double refill=cur.getDouble(cur.getColumnIndexOrThrow(REFILL));
            	double cost=cur.getDouble(cur.getColumnIndexOrThrow(COST));
            	if (refill!=0)
            		price=cost/refill;
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (cur != null && !cur.isClosed())
        		cur.close();
        }  
        
        return price;
    }
    
    /**
     * Return category of last record
     * @return category or ""
     */
    public String getLastCategory() {
    	// Category of the record with the highest odometer; "" when the car has no records, and
    	// null if that record's category is NULL.
    	String cat="";
    	
    	Cursor cur = null;
    	try
        {
            cur =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[]{ODOMETER, CATEGORY}, 
                        CAR + "=?", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        ODOMETER, 
                        null);

            // If two records share the highest reading, which one comes last is not defined by the
            // ORDER BY.
            if (cur.moveToLast()) {
            	cat=cur.getString(cur.getColumnIndexOrThrow(CATEGORY));
            }
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
        } finally {
        	if (cur != null && !cur.isClosed())
        		cur.close();
        }  
    	
    	return cat;
    }
    
    
    /**
     * Check if record fits in data (between min and max mileage)
     * @param rec rec
     * @return true if rec can be added
     */
    public boolean newRecordFits(AMRecord rec) {
    	// Both bounds are inclusive. Example: 12000 before the day and 12500 after accepts
    	// 12000..12500 and rejects 11900. With no records at all the bounds are 0 and
    	// Double.MAX_VALUE, so any non-negative mileage fits.
    	return rec.mileage>=getMinMileageForDate(rec.date) &&
    			rec.mileage<=getMaxMileageForDate(rec.date);
    }
    
    /**
     * Reads the ELECTRIC bit of the car's records; open stores the result in
     * Main.prefs.isElectric.
     */
    public boolean isElectric() {
        boolean electric=true;
        Cursor mCursor = null;
    	try
        {
            mCursor =
                mDb.query(true, 
                        MAIN_TABLE, 
                        new String[] {FLAGS}, 
                        CAR+"=?", 
                        new String[] {getCar()}, 
                        null, 
                        null, 
                        DATE+","+ODOMETER, 
                        null);
            
            // no records: not electric
            if (!mCursor.moveToFirst())
            	return false;
            // electric flag of the first record decides
            if ((mCursor.getInt(mCursor.getColumnIndexOrThrow(FLAGS))&AMRecord.ELECTRIC)==0)
            	electric=false;
        } catch (SQLException e) {
            Log.e(TAG, AutoMobilDB.class.getSimpleName(), e);
            // A failing query reports the car as not electric.
            return false;
        } finally {
        	if (mCursor != null && !mCursor.isClosed())
        		mCursor.close();
        }  
		return electric;
    }

    /*
     * Import/Export functions
     */

    
    public void cancelOperation() {
    	// Only loops that test the flag stop; the next importCSV or importPDB clears it again.
    	cancelOperation=true;
    }


    /**
     * Decodes bytes by trying charsets in turn. newDecoder() reports malformed input as an error,
     * so a failing charset falls through to the next. Returns "" when none accepts the bytes.
     */
    final static private String stringFromBytesWithGuessedEncoding(byte[] bytes) {
    	// The bytes are compared through casts because Java bytes are signed; FF FE at the start
    	// selects the UTF-16 decoder.
    	if (bytes.length>=2 && bytes[0]==(byte)0xFF && bytes[1]==(byte)0xFE) {
    		try {
    			return Charset.forName("UTF16").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    		} catch (CharacterCodingException e) {
    			Log.v("AutoMobile", "BOM detected but could not decode UTF16", e);
    		}
    	}
    	// The order matters: the first decoder that accepts every byte wins, and UTF-8 is tried
    	// first because invalid UTF-8 sequences make it fail.
    	String[] encodings=new String[] {"UTF8", "ISO8859_1", 	// English
    			"windows-1253", "ISO-8859-7"}; 					//  Greek
    	for (String e : encodings) {
    		try {
    			// A fresh decoder is created for each attempt.
    			return Charset.forName(e).newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    		} catch (CharacterCodingException ex) {
    			// encoding did not match
    		}
    	}
    	Log.e("AutoMobile", "Could not decode string (unknown encoding)");
    	// Callers receive an empty string rather than an exception, so importCSV then finds no
    	// lines.
    	return "";
    }
    /**
     * Reads the whole stream into memory, then decodes it with the guessed encoding; any read
     * error yields "".
     */
    private static String readInputStreamWithGuessedEncoding(InputStream is) {
    	
    	ByteArrayOutputStream bos=new ByteArrayOutputStream(1000);
    	
    	try {
    		int n=0;
    		do {
    			byte[] buffer=new byte[1000];
    			// read returns -1 at end of stream, which ends the loop.
    			n=is.read(buffer,0, buffer.length);					// read into temp buffer
    			if (n>0)
    				bos.write(buffer, 0, n);							// append it to byte array stream
    		} while (n>0);
    	} catch (Exception e) {
    		Log.e("AutoMobile", "Error reading from input stream", e);
    		return "";
    	}
    	return stringFromBytesWithGuessedEncoding(bos.toByteArray());
    }
    /**
     * Import records from CSV file
     * @param file CSV file to be imported
     * @param importDialogHandler handler pointing to progress dialog message handler
     * @return no of imported entries, -1 on error
     */
    public int importCSV(File file, Handler importDialogHandler) {
    	// Returns the number of rows actually added; skipped rows are not counted and -1 means the
    	// file could not be read. Each accepted row is inserted before the next is checked.
    	// Duplicates within the file and rows out of mileage order against earlier rows of the
    	// same file are therefore rejected too.
    	cancelOperation=false;
        int imported=0;
        try {															// try to import the csv
        	// Read file into memory
        	FileInputStream fis=new FileInputStream(file);
        	// The file is decoded to a string first so CSVReader works on text in the guessed
        	// encoding.
        	String fileData=readInputStreamWithGuessedEncoding(fis);
        	fis.close();
        	StringReader sr=new StringReader(fileData);
        	// Read from memory
        	CSVReader reader = new CSVReader(sr);
        	String [] nextLine;
        	// The header row is discarded without checking its contents.
        	reader.readNext();									// first line is legend
        	while ((nextLine=reader.readNext())!=null && !cancelOperation) {	// loop over lines
				AMRecord rec=new AMRecord();
				rec.loadFromCSV(nextLine);
				// A progress message is sent for every non-empty line, including lines that are
				// later rejected.
				if (importDialogHandler != null && nextLine.length != 0) {
					Message m = Message.obtain();
					if (rec.date != null)
						m.obj = Formats.formatDate(rec.date) + " " + Formats.formatMileage(rec.mileage);
					else m.obj = "Invalid date " + nextLine[0];
					importDialogHandler.sendMessage(m);
				}
				// A row is kept only with a parsed date, a non-zero mileage, a reading between its
				// neighbours' and no identical existing record.
				if (rec.date!=null && rec.mileage!=0 && newRecordFits(rec) && !recordExists(rec)) {
					addRecord(rec);				// add to DB
                	imported++;
				}
        	}
        	reader.close();
        } catch (FileNotFoundException e) {
            Log.v(TAG, "File not found "+file, e);
        	// FileNotFoundException is caught separately so a missing file and other I/O errors
        	// are logged apart, though both return -1.
        	return -1;
        }
        catch (IOException e) {
          Log.v(TAG, "I/O error reading "+file, e);
            return -1;
        }
        return imported;
    }
    
    /**
     * Exports all records to file created if necessary, overwritten if existing
     * @param ctx Context
     * @param file File for storing data
     * @return true on success
     */
    public boolean exportCSV(Context ctx, File file) {
        // Writes only main-table records of the current car, sorted by date and odometer;
        // recurring costs and reminders are not exported. An existing file is overwritten.
        try {
        	// The output is always UTF-8, which the import's decoder tries first.
        	CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        	String csv_header[]=AMRecord.getCSVHeaders(ctx);	// Save headers.
        	writer.writeNext(csv_header);
        		
        	// null selects all categories.
        	List<AMRecord> records=getRecords(null);		// Iteratively save each record.
            for (AMRecord rec : records) {
            	String line[]=rec.saveToCSV();
            	writer.writeNext(line);
            }
            writer.close();
        } catch (IOException e) {
          Log.v(TAG, "I/O error writing "+file, e);
            return false;
        }
        return true;
    }

    /**
     * Read car name from pdb file
     * @param file PDB file
     * @return car name or null in case of error
     */
    public static String getCarNameForPDB(File file) {
    	// Returns the car name stored in the first PDB record, or null on any failure, without
    	// touching the database.
    	try {
			InputStream fis=new FileInputStream(file);
			
	    	// The whole file is read into one array sized by the file length, so files over
	    	// Integer.MAX_VALUE bytes cannot be handled.
	    	byte[] insbytes=new byte[(int)file.length()];
	    	for (int pos=0; pos<insbytes.length; ) {			// until all bytes are read
	    		int n=fis.read(insbytes, pos, insbytes.length-pos);		// read into temp buffer
	    		if (n<0)
	    			break;
	    		pos+=n;
	    	}
	
			fis.close();
	        final PalmDatabase pdb=new PalmDatabase();				// create and load pdb class
	        
	        // Loads the bytes through PalmDatabase; a false result is turned into an exception so
	        // it ends in the shared catch.
	        if (!pdb.load(insbytes, true)) { 
				throw new Exception("Not a valid Palm database");
	        }
			if (pdb.size()<1)
				throw new Exception("Not a valid Palm database");

			PalmRecord rec0=pdb.getPalmRecord(0);
			// The name occupies 21 bytes from offset 20, bytes 20 through 40, so record 0 needs at
			// least 41 bytes.
			if (rec0.getLength()<41)
				throw new Exception("Not a valid AutoMobile Palm database");	

			// Same offsets importPDB uses and exportPDB writes.
			return PalmDatabase.stringFromBytes(rec0.getData(), 20, 21);	// read car name from first record
	    
    	} catch (Exception e) {
    		Log.v(TAG, "Error reading "+file, e);
    	}
    	// Reached after any exception, including the validity checks above.
    	return null;	
    }
    
    /**
     * Import records from pdb file from PalmOS DB version
     * @param ctx Context
     * @param file PDB file to be imported
     * @param overwrite overwrite existing car if true, add to car unique name otherwise
     * @return true on success, false otherwise. Take note of cancelOperation boolean
     */
    public boolean importPDB(Context ctx, 
    		File file,
    		boolean overwrite,
    		Handler importDialogHandler,
    		Handler errorDialogHandler) {
    	
    	// Replaces one car's data with the file's contents: header record 0 gives the name and
    	// reminders, later records give costs and mileage. Returns false on cancel or error; rows
    	// imported before a cancel stay in the database.
    	Log.v(TAG, "Importing from "+file);
    	cancelOperation=false;
    	try {
    		if (importDialogHandler != null) {
    			Message m=Message.obtain();
    			m.obj="Parsing PDB file";
    			importDialogHandler.sendMessage(m);
    		}
	    	// Step 1: Parse PDB file	    	
	    	InputStream fis=new FileInputStream(file);
	    	// Read all bytes....
	    	byte[] insbytes=new byte[(int)file.length()];
	    	int insbytesPos=0;
	    	// read may return fewer bytes than requested, so the loop keeps reading until the
	    	// array is full or the stream ends.
	    	for (insbytesPos=0; insbytesPos<insbytes.length; ) {			// until all bytes are read
	    		int n=fis.read(insbytes, insbytesPos, insbytes.length-insbytesPos);		// read into temp buffer
	    		if (n<0) {
	    			break;
	    		}
	    		insbytesPos+=n;
	    	}
	    	// A short read aborts the import before anything in the database is touched.
	    	if (insbytesPos<insbytes.length)
	    		throw new IOException("Could not read all "+insbytes.length+" bytes");
	
			fis.close();
	        final PalmDatabase pdb=new PalmDatabase();				// create and load pdb class
	        
	        // Unlike getCarNameForPDB, load is called without the extra flag.
	        if (!pdb.load(insbytes)) 
				throw new Exception("Not a valid Palm database");
			if (pdb.size()<1)
				throw new Exception("Not a valid Palm database");
			
			if (cancelOperation)
				return false;

			// Get car ID
			PalmRecord rec0=pdb.getPalmRecord(0);
			// The car name is read from bytes 20 to 40 of the header record.
			String carid=PalmDatabase.stringFromBytes(rec0.getData(), 20, 21);	
			// When the name exists and overwrite is false, the first free name of "name 1" to
			// "name 10" is used. If all ten are taken, carid stays unchanged and the existing car
			// is overwritten.
			if (existsCar(carid) && !overwrite) {	// car exists and overwrite not set?
				// existsCar checks only the main table, so a name held only by recurring costs or
				// reminders counts as free.
				for (int c=1; c<11; c++) {
					if (!existsCar(carid+" "+c)) {
						carid=carid+" "+c;
						break;
					}
				}
			}
			
			// Step 2: Import data into DB
			setCar(carid);
			
			// Old data for that car will be overwritten!
			deleteRecords(null);
			// This instance's car has just been switched to carid, so only that car's rows are
			// cleared; a fresh suffixed name has nothing to delete.
			deleteRecurringCosts(null);	
			deleteReminders(null);
	
			// Save reminders
			short remCnt=PalmDatabase.shortFromBytes(rec0.getData(), 42);
			// The reminder count is a short at offset 42 and the reminders start at offset 44,
			// matching the layout exportPDB writes.
			int pos=44;
			for (int cnt=0; cnt<remCnt; cnt++) {
				AMReminder rem=new AMReminder();
				// Each load returns the offset where the next reminder begins.
				pos=rem.loadFromPalmData(rec0.getData(), pos);
				addReminder(rem);
			}
			
			// Step 3: Iterate over all records
	        for (int i=1; i<pdb.size() && !cancelOperation; i++) {
	
	            // Record 0 is the header, so data records start at index 1; cancellation is
	            // checked before each one.
	            final PalmRecord palmRecord=pdb.getPalmRecord(i);
	
	            // If byte 2 has MSb set, this is a recur. cost,
	            if ((PalmDatabase.abs(palmRecord.getData()[2])&0x80)!= 0) {
	            	// A record whose byte 2 has its high bit set is a recurring cost; all other
	            	// records are mileage records.
	            	AMRecurringCost rc=new AMRecurringCost();
	            	rc.loadFromPalm(palmRecord);
	            	addRecurringCost(rc);
	            }
	            else {		// otherwise, this is mileage record.
	            	AMRecord mil=new AMRecord();
	            	mil.loadFromPalm(palmRecord);
	            	addRecord(mil);
					// Progress messages are sent only for mileage records.
					if (importDialogHandler != null) {
						Message m = Message.obtain();
						m.obj = Formats.formatDate(mil.date) + " " + Formats.formatMileage(mil.mileage);
						importDialogHandler.sendMessage(m);
					}
	            }
	        }
	        // Data imported before the cancel is kept; only the return value signals it.
	        if (cancelOperation)
	        	return false;
	    } catch (Exception e) {
	    	Log.e(TAG, "Cannot import "+file.getAbsolutePath(), e);
   	      	final Message msg = Message.obtain();
	      	msg.obj ="Could not import "+file.getAbsolutePath()+":\n"+e.getMessage();
	      	// Every failure reports through errorDialogHandler, so it must be non-null even when
	      	// importDialogHandler is null.
	      	errorDialogHandler.sendMessage(msg);
	    	return false;
	    }
    	Log.v(TAG, "Importing OK "+file);
        return true;
    }
    
    /**
     * Export records to pdb file compatible to PalmOS DB version
     * @param ctx Context
     * @param file PDB file to be exported
     * @return false if cancelled, true otherwise. Take note of cancel boolean
     */
    public boolean exportPDB(Context ctx, File file) {
        // Writes the current car as a PDB file: one header record, then all recurring costs, then
        // all mileage records, each as its own record. importPDB reads them back by the high bit
        // in byte 2.
        try {
        	PalmDatabase pdb=new PalmDatabase("AutoMobilDB"+car, "KfzV", "DATA");
        	
        	ByteArrayOutputStream bos=new ByteArrayOutputStream();
        	
        	// Header layout by offset: 0-3 a fixed leading value, 4-5 unit flags, 6-9 currency
        	// symbol, 10-13 currency code, 14-17 and 18-19 zeros. Then 20-40 car name, 41 a zero
        	// byte, 42-43 reminder count, and from 44 the reminders.
        	bos.write(PalmDatabase.intToBytes(0xFEFEFEFEL));
        	// Bit 0 means miles and bit 1 means gallons; both set gives 3.
        	int fmt=0;
        	if (Main.prefs.getDistanceUnit().equals(Prefs.MI))
        		fmt|=1;
        	if (Main.prefs.getRefillUnit().equals(Prefs.GAL))
        		fmt|=2;
        	bos.write(PalmDatabase.shortToBytes(fmt));
        	Currency prefCurrency = Main.prefs.getDefaultCurrency();
        	// stringToBytes writes four bytes for each currency field, keeping the later offsets
        	// fixed.
        	bos.write(PalmDatabase.stringToBytes(prefCurrency.getSymbol(), 4));
        	bos.write(PalmDatabase.stringToBytes(prefCurrency.getCurrencyCode(), 4));
        	bos.write(PalmDatabase.intToBytes(0L));
        	bos.write(PalmDatabase.shortToBytes(0));
			// 21 bytes for the name at offset 20, the slot getCarNameForPDB and importPDB read.
			bos.write(PalmDatabase.stringToBytes(getCar(), 21));
        	bos.write(0);
			List<AMReminder> reminders=getReminders(null);	
        	// The count is written before the reminders because the reader needs it to know how
        	// many to parse.
        	bos.write(PalmDatabase.shortToBytes(reminders.size()));
        	for (AMReminder rem : reminders) {
        		bos.write(rem.saveToPalmData());
        	}
        	
        	// Header record (no.1)
        	PalmRecord palmRecord=new PalmRecord();
        	// The whole header buffer becomes record 0, which the import reads for the name and
        	// reminders.
        	palmRecord.setData(bos.toByteArray());
        	pdb.addPalmRecord(palmRecord);
        	
        	// Other records
        	List<AMRecurringCost> costs=getRecurringCosts(null);
        	// Recurring costs follow the header, then mileage records; the import relies on byte 2
        	// of each record, not on this order.
        	for (AMRecurringCost rc : costs) {
        		pdb.addPalmRecord(rc.toPalmRecord());
        	}
        	// All categories of the current car are included, sorted by date and odometer.
        	List<AMRecord> records=getRecords(null);  
            for (AMRecord rec : records) {
            	pdb.addPalmRecord(rec.toPalmRecord());
            }
        		
            // The complete database image is built in memory by save() and written in one call.
            OutputStream os=new FileOutputStream(file);
            os.write(pdb.save());
            os.close();

            if (cancelOperation)
            	return false;
            
        } catch (Exception e) {
        	Log.v(TAG, "Error writing "+file, e);
        	MessageDialog.show(ctx, "Could not export "+file.getAbsolutePath()+":"+e.getMessage());
        }
		return true;
    }
    
    /**
     * Reads the date of the cursor's current row, e.g. from getRecordsCursor. Returns null when
     * the DATE column is missing (IllegalArgumentException) or its text does not parse.
     */
    public Date getDate(Cursor c) {
    	try {
    		return dateFormat.parse(c.getString(c.getColumnIndexOrThrow(DATE)));
    	} catch (IllegalArgumentException IAE) {
    		Log.e(TAG, "error parsing date", IAE);
    	} catch (ParseException e) {
    		Log.e(TAG, "invalid date "+ c.getString(c.getColumnIndexOrThrow(DATE)), e);
    	}
    	return null;
	}
    /**
     * These accessors read one column of the current row; a missing column makes
     * getColumnIndexOrThrow throw.
     */
    public double getMileage(Cursor c) {
    	return c.getDouble(c.getColumnIndexOrThrow(ODOMETER));
	}
    public double getCost(Cursor c) {
    	return c.getDouble(c.getColumnIndexOrThrow(COST));
	}
    public double getRefill(Cursor c) {
    	return c.getDouble(c.getColumnIndexOrThrow(REFILL));
	}
    public String getCategory(Cursor c) {
    	return c.getString(c.getColumnIndexOrThrow(CATEGORY));
	}
    public String getNote(Cursor c) {
    	return c.getString(c.getColumnIndexOrThrow(NOTE));
	}

	/**
	 * Sets record data (not the car name) from cursor
	 * @param record record to be set
	 * @param cursor Cursor e.g. from query command
	 */
    private void setRecordFromCursor(AMRecord record, Cursor cursor) {
    	// The car is not read, so the record only knows its id and values, not which car it
    	// belongs to.
    	record.id=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		try {
    		// A failed parse is logged and leaves record.date at its previous value; the remaining
    		// columns are still read.
    		record.date=dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(DATE)));
    	} catch (IllegalArgumentException IAE) {
    		Log.e(TAG, "error parsing date", IAE);
    	} catch (ParseException e) {
    		Log.e(TAG, "invalid date "+ cursor.getString(cursor.getColumnIndexOrThrow(DATE)), e);
    	}
		// refill and cost may be NULL in the table and are read through getDouble like the other
		// numbers.
		record.mileage=cursor.getDouble(cursor.getColumnIndexOrThrow(ODOMETER));  
		record.refill=cursor.getDouble(cursor.getColumnIndexOrThrow(REFILL));  
		record.cost=cursor.getDouble(cursor.getColumnIndexOrThrow(COST));  
		record.note=cursor.getString(cursor.getColumnIndexOrThrow(NOTE));  
		record.category=cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY)); 
		record.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow(FLAGS)));
    }
    
    private void setRecurrCostFromCursor(AMRecurringCost record, Cursor cursor) {
    	// Start and end date share one try: if the start fails to parse, the end date is not read
    	// either.
    	record.setID(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		try {
    		// The log in the ParseException branch shows the DATE column even when the end date
    		// was the one that failed.
    		record.date=dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(DATE)));
    		record.enddate=dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(ENDDATE)));
    	} catch (IllegalArgumentException IAE) {
    		Log.e(TAG, "error parsing date", IAE);
    	} catch (ParseException e) {
    		Log.e(TAG, "invalid date "+ cursor.getString(cursor.getColumnIndexOrThrow(DATE)), e);
    	}
		record.setInterval(cursor.getInt(cursor.getColumnIndexOrThrow(INTERVALDAYS)));  
		record.cost=cursor.getDouble(cursor.getColumnIndexOrThrow(COST));  
		record.note=cursor.getString(cursor.getColumnIndexOrThrow(NOTE));  
		record.category=cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY));
		record.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow(FLAGS)));
    }
    
    /**
     * Set reminder from cursor
     * @param reminder reminder
     * @param cursor cursor
     */
    private void setReminderFromCursor(AMReminder reminder, Cursor cursor) {
    	// Same pattern as setRecordFromCursor, also reading both intervals and writing flags
    	// directly to the field.
    	reminder.id=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		try {
    		reminder.date=dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(DATE)));
    	} catch (IllegalArgumentException IAE) {
    		Log.e(TAG, "error parsing date", IAE);
    	} catch (ParseException e) {
    		Log.e(TAG, "invalid date "+ cursor.getString(cursor.getColumnIndexOrThrow(DATE)), e);
    	}
		reminder.mileage=cursor.getDouble(cursor.getColumnIndexOrThrow(ODOMETER));  
		reminder.intervaldays=cursor.getInt(cursor.getColumnIndexOrThrow(INTERVALDAYS));  
		reminder.intervalmileage=cursor.getDouble(cursor.getColumnIndexOrThrow(INTERVALMILEAGE));  
		reminder.note=cursor.getString(cursor.getColumnIndexOrThrow(NOTE));  
		reminder.category=cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY));  
		reminder.flags=cursor.getInt(cursor.getColumnIndexOrThrow(FLAGS));
    }
    
    
    /**
     * Get DB ContentValues from record, including the current car name
     * @param record
     * @return values to be stored
     */
    private ContentValues getRecordValues(AMRecord record) {
        // The car is taken from the instance, not the record, so saving always assigns the row to
        // the current car.
        ContentValues initialValues = new ContentValues();
        // record.date must be set; the date is formatted to day precision and the time of day is
        // dropped.
        initialValues.put(CAR,getCar());
        initialValues.put(DATE, dateFormat.format(record.date));
        initialValues.put(ODOMETER, record.mileage);
        initialValues.put(COST, record.cost);
        initialValues.put(REFILL, record.refill);
        initialValues.put(NOTE, record.getNote());
        initialValues.put(CATEGORY, record.getCategory());
        initialValues.put(FLAGS, record.getFlags());
        return initialValues;
    }  

    private ContentValues getRecurrCostValues(AMRecurringCost record) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(CAR,getCar());
        initialValues.put(DATE, dateFormat.format(record.date));
        initialValues.put(ENDDATE, dateFormat.format(record.enddate));
        initialValues.put(INTERVALDAYS, record.getIntervalInt());
        initialValues.put(COST, record.cost);
        initialValues.put(NOTE, record.getNote());
        initialValues.put(CATEGORY, record.getCategory());
        initialValues.put(FLAGS, record.getFlags());
        return initialValues;
    }
    
    /**
     * Reminder values under the current car; record.date is formatted, so it must be non-null
     * here.
     */
    private ContentValues getReminderValues(AMReminder record) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(CAR,getCar());
        initialValues.put(DATE, dateFormat.format(record.date));
        initialValues.put(ODOMETER, record.mileage);
        initialValues.put(INTERVALDAYS, record.intervaldays);
        initialValues.put(INTERVALMILEAGE, record.intervalmileage);
        initialValues.put(NOTE, record.note);
        initialValues.put(CATEGORY, record.category);
        initialValues.put(FLAGS, record.flags);
        return initialValues;
    } 
    
    public String getCarFileName() {
    	// Replaces spaces, slashes and backslashes with underscores; e.g. "My Car/2" becomes
    	// "My_Car_2". The car must be set first.
    	return car.replace(' ', '_')
    			.replace('/', '_')
    			.replace('\\', '_');
    }
    
    /**
     * Copies the database file to or from the external-storage backup on a background thread.
     * onPostExecute notifies the caller on the main thread afterwards.
     */
    private static class BackupRestoreDBTask extends AsyncTask<String, Void, Boolean> {
    	private final boolean restore;
    	private final BackupRestoreDoneNotification notification;

		public BackupRestoreDBTask(boolean restore, BackupRestoreDoneNotification notification) {
			super();
			this.restore=restore;
			this.notification=notification;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (notification!=null)
				notification.backupRestoreDone(restore);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The path is built by hand from the data directory, the application id and
			// DATABASE_NAME, so it must match where SQLiteOpenHelper stores the database.
			String currentDBPath = "/data/"+BuildConfig.APPLICATION_ID+"/databases/"+DATABASE_NAME;
			File currentDB = new File(Environment.getDataDirectory(), currentDBPath);
			
			// The "automobile" directory is created if missing; the same directory is checked by
			// isBackupAvailable and getBackupDate.
			File dir=new File(Environment.getExternalStorageDirectory(), "automobile");
			if (! dir.exists())
				dir.mkdirs();
			File backupDB = new File(dir, BACKUPNAME);
			try {
				if (restore) {					// Write SD card backup to current DB
					// Restore replaces the live file: it is deleted, recreated empty, then
					// overwritten with the backup's bytes.
					currentDB.delete();
					currentDB.createNewFile();
					copyFile(backupDB, currentDB);
				}
				else {							// Write current DB to SD card
					// The old backup is deleted and recreated so the copy starts from an empty
					// file.
					if(backupDB.exists())
						backupDB.delete();
					backupDB.createNewFile();
					copyFile(currentDB, backupDB);
				}
			} catch (IOException e) {
				Log.e("AutoMobile", e.getMessage(), e);
				return false;   
			}
			return true;
		}

		void copyFile(File src, File dst) throws IOException {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			try
			{
				// Copies the source from position 0 for its current size into the destination;
				// both channels are closed in the finally block.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			finally
			{
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
    }
    
    /**
     * Called on the main thread after the task ends, with restore telling which direction ran;
     * success or failure is not passed.
     */
    static public interface BackupRestoreDoneNotification {
    	void backupRestoreDone(boolean restore);
    }
      
    /**
     * Only starts the copy; it runs asynchronously, so "done" is logged before it finishes and the
     * notification marks the real end. Nothing happens when external storage is not mounted.
     */
    public static void backup(BackupRestoreDoneNotification notification) {
    	// Check if we have ext storage
    	if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		Log.v(TAG, "No SD card available for backup (skipped)");
    		return;
    	}
    	Log.v(TAG, "DB Backup started");
    	new BackupRestoreDBTask(false, notification).execute(); 		// backup: save DB
    	// Logged right after execute(), while the copy may still be running.
    	Log.v(TAG, "DB Backup done"); 
    }
    
    /**
     * True only when external storage is mounted and the backup file exists.
     */
    public static boolean isBackupAvailable() {
    	// Check if we have ext storage
    	if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		return false;
    	}
    	// Check if backup exists on sd card
    	File dir=new File(Environment.getExternalStorageDirectory(), "automobile");
    	File backupDB = new File(dir, BACKUPNAME);
    	return backupDB.exists();
    }
    /**
     * The backup's date is the file's last-modified time; null without mounted storage or without
     * a backup.
     */
    public static Date getBackupDate() {
    	// Check if we have ext storage
    	if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		return null;
    	}
    	// Check if backup exists on sd card
    	File dir=new File(Environment.getExternalStorageDirectory(), "automobile");
    	File backupDB = new File(dir, BACKUPNAME);
    	if (backupDB.exists()) {
    		// lastModified gives milliseconds since the epoch, which Date takes directly.
    		return new Date(backupDB.lastModified());
    	}
    	else return null;
    }

    
    /**
     * Without a backup nothing runs and the notification is never called.
     */
    public static void restore(BackupRestoreDoneNotification notification) {
    	if (isBackupAvailable()) {
        	Log.v(TAG, "DB Restore started");	
    		new BackupRestoreDBTask(true, notification).execute();		// restore (overrides current DB)
    		Log.v(TAG, "DB Restore done");    		
    	}
    }
    
    public void removeCategory(String category) {
    	// Removing a category sets it to "" on every matching row of the current car in all three
    	// tables, without deleting any row.
    	renameCategory(category, "");
    }
    
    /**
     * Loads the matching rows of each table and rewrites them one by one. A null or empty
     * oldCategory makes the getters return every row of the car, so all rows receive newCategory.
     */
    public void renameCategory(String oldCategory, String newCategory) {
    	// Main Table
		List<AMRecord> records=getRecords(oldCategory);
		// updateRecord rewrites every column, with the car taken from this instance, which matches
		// the car the rows were loaded for.
		for (AMRecord r : records) {
			r.category=newCategory;			// set new category and save
			updateRecord(r);
		}
    	// Recurring costs table
		List<AMRecurringCost> recs=getRecurringCosts(oldCategory);
		for (AMRecurringCost r : recs) {
			r.category=newCategory;
			updateRecurringCost(r);
		}
		// Reminder table
		List<AMReminder> rems=getReminders(oldCategory);
		for (AMReminder r : rems) {
			r.category=newCategory;
			updateReminder(r);
		}
    }
}
