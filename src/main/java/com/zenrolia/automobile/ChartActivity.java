/*
 * Draws one of several statistics charts for the car stored in preferences, picked from a spinner
 * placed in the action bar. onCreate opens that car's database, gives it to the ChartView, fills
 * the spinner and restores the saved chart type. Each spinner selection saves the type and calls
 * fillChartData, which resets the view's shared ChartData and runs the matching calc method on a
 * worker thread. A main-thread Handler then dismisses the progress dialog and redraws. The
 * isUpdating flag on ChartData blocks overlapping runs and tells onDestroy whether the database
 * can be closed right away.
 */
package com.zenrolia.automobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.ChartData;
import com.zenrolia.automobile.data.Formats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Displays chart showing selected statistics
 */
public class ChartActivity extends AppCompatActivity {
	
	/**
	 * Menu item ids for the two zoom entries; onPrepareOptionsMenu and onOptionsItemSelected both
	 * look items up by these ids.
	 */
	private static final int ZOOM_IN_ID = Menu.FIRST+1;
	private static final int ZOOM_OUT_ID = Menu.FIRST+2;
	
	private static final String TAG = "AutoMobile.Chart";
	private Spinner spinnerType;
	/**
	 * Filter passed to getRecords, getRecurringCosts and matchCategory in the calc methods.
	 */
	private String category;
	private AutoMobilDB amdb;
	private ChartView chartView;
	private ChartType chartType;
	
	/**
	 * Each constant keeps a string resource id. The spinner holds only these localized strings, so
	 * getChartType maps a selection back by comparing text.
	 */
	public enum ChartType {
		MILEAGEBYMONTH(R.string.MonthlyMileage), 
		CONSUMPTIONBYMILEAGE(R.string.ConsumptionByMilage), 
		FUELECONOMYBYMILEGE(R.string.FuelEconomyByMilage),
		COSTBYMONTH(R.string.CostPerMonth),
		FUELPRICEBYDATE(R.string.FuelPriceByDate),
		COSTBYCATEGORY(R.string.CostByCategory);
		
		private final int resid;
		ChartType(int resid) {this.resid = resid;}
		public static String getDisplayString(Context context, ChartType type) {
			return context.getString(type.resid);
		}
		/**
		 * Linear search over all constants; returns null when no display string equals name.
		 */
		public static ChartType getChartType(Context context, String name) {
			for(ChartType type : ChartType.values()) {
				if(getDisplayString(context, type).equals(name)) return type;
			}
			return null;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
	       
	    setContentView(R.layout.chart);
	    amdb = new AutoMobilDB(this);
	    amdb.open(Main.prefs.getCar());
	    
	    setTitle(amdb.getCar());
	    
	    chartView = (ChartView)this.findViewById(R.id.viewChart);
	    chartView.setDB(amdb);
	    
	    List<String> displayNames = new ArrayList<String>();
	    for(ChartType type : ChartType.values()) {
	    	// Only one of the consumption and fuel economy charts is listed, depending on the
	    	// preference, so spinner positions do not match enum ordinals and selection below is
	    	// done by string match.
	    	if(type==ChartType.CONSUMPTIONBYMILEAGE && Main.prefs.useFuelEconomy()) continue;
	    	if(type==ChartType.FUELECONOMYBYMILEGE && !Main.prefs.useFuelEconomy()) continue;
	    	displayNames.add(ChartType.getDisplayString(this, type));	
	    }
        spinnerType = new Spinner(this);
        getSupportActionBar().setCustomView(spinnerType);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
        		| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        spinnerType.setPrompt(this.getString(R.string.SelectChartType));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this, android.R.layout.simple_spinner_item, displayNames);  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);
        // The fallback, used when no type was saved, is whichever of the two per-mileage charts
        // the preference allows. If the saved type is not in the list, the loop finds no match and
        // position 0 stays selected.
        chartType = Main.prefs.getChartType(Main.prefs.useFuelEconomy()?ChartType.FUELECONOMYBYMILEGE:ChartType.CONSUMPTIONBYMILEAGE); 
        spinnerType.setSelection(0);
        for(int i = 0; i<displayNames.size(); i++) {
        	if(displayNames.get(i).equals(ChartType.getDisplayString(this, chartType))) {
        		spinnerType.setSelection(i);
        		break;
        	}
        }
        
        // onCreate never calls fillChartData itself; the chart is filled through this listener,
        // which recomputes chartType from the shown text, so the field follows what the spinner
        // displays.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> view, View v,
					int position, long id) {
				chartType = ChartType.getChartType(ChartActivity.this, (String)spinnerType.getSelectedItem());
				Main.prefs.setChartType(chartType);
				fillChartData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
        });	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem zoomIn = menu.add(0, ZOOM_IN_ID, 0, R.string.ZoomIn).setIcon(android.R.drawable.ic_menu_zoom);
		zoomIn.setAlphabeticShortcut('z');
		MenuItem zoomOut = menu.add(0, ZOOM_OUT_ID, 0, R.string.ZoomOut);
        zoomOut.setAlphabeticShortcut('o');
 		return true;
	}

	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	  // Zoom-in stays enabled while the scale is below 5. From 1.0 the steps are 1.5, 2.25, 3.375
	  // and 5.0625, after which zoom-in is disabled.
	  menu.findItem(ZOOM_IN_ID).setEnabled(chartView.mScaleFactor < 5.0f);
	  menu.findItem(ZOOM_OUT_ID).setEnabled(chartView.mScaleFactor > 1.0f);
	  return super.onPrepareOptionsMenu(menu);
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  switch(item.getItemId()) {
	  case ZOOM_IN_ID:
		  chartView.mScaleFactor *= 1.5;
		  chartView.invalidate();  
		  return true;
	  case ZOOM_OUT_ID:
		  chartView.mScaleFactor /= 1.5;
		  // Clamps zoom-out at 1.0, for example 1.2 / 1.5 = 0.8 becomes 1.0.
		  if(chartView.mScaleFactor < 1.0f) chartView.mScaleFactor = 1.0f;
		  chartView.invalidate();  
		  return true;
	  // The up arrow enabled by DISPLAY_HOME_AS_UP in onCreate lands here and just closes the
	  // screen.
	  case android.R.id.home:
		  finish();
		  return true;
	  }
	  return super.onOptionsItemSelected(item);
	 }
	 
	 /**
	  * Returns at once if a calculation is already running. In that case the new chartType has
	  * been stored by the listener, but no second worker starts.
	  */
	 private synchronized void fillChartData() {
		 Log.v(TAG, "fillChartData");
		 
		 if(chartView.getChartData().isUpdating()) return;
		 
		 final ChartData chartData = chartView.getChartData();
		 // The flag is set before reset so that the view's data is marked busy for the whole time
		 // it is being rebuilt by the worker.
		 chartData.setUpdating(true);
		 chartData.reset();
		 
		 final ProgressDialog pd = ProgressDialog.show(this, this.getString(R.string.CalculatingChart), ChartType.getDisplayString(this, chartType));
		 
		 // Built on the UI thread, so handleMessage runs there too, and the dialog and view are
		 // only touched from that thread.
		 final Handler hUpdateView = new Handler() {
			  @Override
			  public void handleMessage(Message msg) {
				  // The screen was left while the worker ran: its database is closed now instead.
				  if(isDestroyed()) {
					  amdb.close();
					  return;
				  }
				  pd.dismiss();
				  // Clearing the flag lets the next fillChartData call start a new calculation.
				  chartData.setUpdating(false);
				  chartView.invalidate();
				  super.handleMessage(msg);
			  }
			};
		 
		 new Thread(new Runnable() {
			  public void run() {
				  // Reads the chartType field when the thread runs, not when fillChartData was
				  // called.
				  switch(chartType) {
				  case CONSUMPTIONBYMILEAGE:
					  calcConsumptionByMileage(chartData);
					  break;
				  case FUELECONOMYBYMILEGE:
					  calcFuelEconomyByMileage(chartData);
					  break;
				  case MILEAGEBYMONTH:
					  calcMileageByMonth(chartData);
					  break;
				  case FUELPRICEBYDATE:
					  calcFuelPriceByDate(chartData);
					  break;
				  case COSTBYMONTH:
					  calcCostByMonth(chartData);
					  break;
				  case COSTBYCATEGORY:
					  calcCostByCategory(chartData);
					  break;					  
				  }
				  // The empty message only signals that the calculation has ended; the results are
				  // already in chartData.
				  hUpdateView.sendEmptyMessage(0);
			  }
		}).start();

	 };
	 
	 @Override
	 protected void onDestroy() {
		 // Detach the database from the view before closing it. A running calculation still reads
		 // it, so then the handler in fillChartData closes it when the calculation ends.
		 chartView.setDB(null);
		 if(!chartView.getChartData().isUpdating())
			 amdb.close();
		 super.onDestroy();
	 }
	    
	    /**
	     * Builds a pie with one slice for records and recurring costs without a category and one
	     * slice per category from getCategories. Each slice sums record costs plus recurring costs
	     * from 1970 up to now. Slices whose total is zero are left out.
	     */
	    private void calcCostByCategory(ChartData chartData) {
	    	final class PieData {
	    		public String name;
	    		double value;
	    	}
	    	
	    	final List<PieData> data = new ArrayList<PieData>();
	    	
	    	Calendar c = Calendar.getInstance();
	    	// Calendar.set with year, month and day keeps the current time of day, so minDate is 1
	    	// January 1970 at that time.
	    	c.set(1970, 0, 1);
	    	Date minDate = c.getTime();
	    	Date maxDate = new Date();
	    	
	    	PieData pd = new PieData();
	    	pd.name = getString(R.string.Unfiled);
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(null).iterator();
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
	    		if(rec.getCategory()==null || rec.getCategory().length()==0) {
	    			pd.value+= rec.cost;
	    		}
	    	}
	    	Iterator<AMRecurringCost> irc = amdb.getRecurringCosts(null).iterator();
	    	while(irc.hasNext()) {
	    		AMRecurringCost rec = irc.next();
	    		if(rec.getCategory()==null || rec.getCategory().length()==0) {
	    			pd.value+= rec.totalCostForTimeSpan(minDate, maxDate);
	    		}
	    	}	    	
	    	// An unfiled total of exactly zero gives no slice.
	    	if(pd.value != 0) data.add(pd);
	    	
	    	java.util.Iterator<String> i2 = amdb.getCategories().iterator();
	    	while(i2.hasNext()) {
	    		String cat = i2.next();
	    		pd = new PieData();
	    		pd.name = cat;
		    	java.util.Iterator<AMRecord> i3 = amdb.getRecords(cat).iterator();
		    	while(i3.hasNext()) {
		    		AMRecord rec = i3.next();
		    		pd.value+= rec.cost;
		    	}
		    	irc = amdb.getRecurringCosts(cat).iterator();
		    	while(irc.hasNext()) {
		    		AMRecurringCost rec = irc.next();
		    		pd.value += rec.totalCostForTimeSpan(minDate, maxDate);
		    	}	
		    	if(pd.value != 0) data.add(pd);
	    	}
	    	
	    	// Orders slices from largest to smallest value. The labeller reads data by the pie
	    	// item index x, so data must keep the same order as the addPieItem calls below.
	    	Collections.sort(data, new Comparator<PieData>() {
				@Override
				public int compare(PieData lhs, PieData rhs) {
					if(lhs.value > rhs.value) return -1;
					if(lhs.value < rhs.value) return 1;
					return 0;
				} 		
	    	});
	    	
	    	chartData.setPie(true);

	    	for(int j = 0; j<data.size(); j++) {
	    		chartData.addPieItem(data.get(j).value);
	    	}
	    	
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	// Shows the slice's own total found by index, not the value argument.
			    	return  Formats.formatCurrencyWithUnit(data.get(x).value);
				}

				@Override
				public String getLabelX(double value, int x) {
					return data.get(x).name;
				}
			});
	    	
	    }
	    
	    /**
	     * Sums record costs per month, keyed as MONTH + 12 * YEAR. For example, March 2021 gives 2
	     * + 12 * 2021 = 24254. Consecutive records with the same key are summed. When the key
	     * changes, the recurring costs for the finished month are added and one item is emitted.
	     * Recurring costs are added only for months that have at least one record. A key of 0
	     * serves as "no month yet".
	     */
	    private void calcCostByMonth(ChartData chartData) {
	    	Calendar caldate = Calendar.getInstance();
	    	int month = 0;
	    	double monthCost = 0;
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(category).iterator();
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
    			caldate.setTime(rec.date);
    			int newMonth = caldate.get(Calendar.MONTH) + 12*caldate.get(Calendar.YEAR);
    			if(newMonth!=month) {
    				if(month!=0) {
    					Iterator<AMRecurringCost> irc = amdb.getRecurringCosts(category).iterator();
    			    	while(irc.hasNext()) {
    			    		AMRecurringCost rec2 = irc.next();
    			    		// Splits the key back into month and year: 24254 % 12 = 2 and 24254 /
    			    		// 12 = 2021.
    			    		monthCost += rec2.totalCostForMonthYear(month%12, month/12);
    			    	}	
    					chartData.addItem(month, monthCost, 0);
    				}
    				month = newMonth;
    				monthCost = 0;
    			}
    			monthCost += rec.cost;
	    	}
	    	// Flushes the last open month. With no records, month stays 0 and nothing is added.
	    	if(month!=0) {
				Iterator<AMRecurringCost> irc = amdb.getRecurringCosts(category).iterator();
		    	while(irc.hasNext()) {
		    		AMRecurringCost rec2 = irc.next();
		    		monthCost += rec2.totalCostForMonthYear(month%12, month/12);
		    	}	
	    		chartData.addItem(month, monthCost, 0);
	    	}
	    	chartData.setMinY(0);
	    	chartData.setMaxY(Formats.roundCurrency(chartData.getMaxY()));
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	return  Formats.formatCurrencyWithUnit(value);
				}

				@Override
				public String getLabelX(double value, int x) {
			    	// Decodes the month key; getMonthString expects the 0 to 11 Calendar month.
			    	int month = ((int)value)%12;
			    	int year = ((int)value)/12;
			    	return DateUtils.getMonthString(month, DateUtils.LENGTH_MEDIUM)+" "+year;
				}
			});
	    }
	    
	    /**
	     * Credits each odometer difference between consecutive records to the month of the later
	     * record. For example, readings of 10000 in January, then 10500 and 10800 in February,
	     * give January 0 and February 800. A refMileage of 0 means no reading yet, so the first
	     * record only sets the reference.
	     */
	    private void calcMileageByMonth(ChartData chartData) {
	    	Calendar caldate = Calendar.getInstance();
	    	int month = 0;
	    	double monthMileage = 0;
	    	double refMileage = 0;
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(category).iterator();
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
    			caldate.setTime(rec.date);
    			int newMonth = caldate.get(Calendar.MONTH) + 12*caldate.get(Calendar.YEAR);
    			if(newMonth!=month) {
    				if(month!=0) chartData.addItem(month, monthMileage, 0);
    				month = newMonth;
    				monthMileage = 0;
    			}
    			if(refMileage!=0) {
    				monthMileage+= rec.mileage-refMileage;
    			}
    			refMileage = rec.mileage;
	    	}
	    	if(month!=0) chartData.addItem(month, monthMileage, 0);
	    	chartData.setMinY(0);
	    	chartData.setMaxY(Formats.roundMileage(chartData.getMaxY()));
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	return  Formats.formatMileageWithUnit(value);
				}

				@Override
				public String getLabelX(double value, int x) {
			    	int month = ((int)value)%12;
			    	int year = ((int)value)/12;
			    	return DateUtils.getMonthString(month, DateUtils.LENGTH_MEDIUM)+" "+year;
				}
			});
	    }
	    
	    /**
	     * One point per record with a non-zero refill, plotting its fuel price. x is the date in
	     * whole seconds since the epoch, and the labeller multiplies it back by 1000 to get
	     * milliseconds.
	     */
	    private void calcFuelPriceByDate(ChartData chartData) {
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(category).iterator();
	    	
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
	    		if(rec.refill!=0d) {
	    			chartData.addItem(rec.date.getTime()/1000, rec.getFuelPrice(),0);
	    		}
	    	}

	    	chartData.setMinY(0);
	    	chartData.setMaxY(Formats.roundFuelPrice(chartData.getMaxY()));
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	return  Formats.formatFuelPriceWithUnit(value);
				}

				@Override
				public String getLabelX(double value, int x) {
					 return Formats.formatDate(new Date((long)value*1000));
				}
			});
	    }
	    
	    /**
	     * Adds up fuel since the last full refill, counting partial refills but not forgotten
	     * ones, and plots 100 * fuel / distance at each full refill that matches category. For
	     * example, a full refill at 10000, then 20 partial at 10200, then 25 full at 10500, gives
	     * 45 over 500, which is 9.0. The first record only sets the reference, and its fuel is not
	     * counted.
	     */
	    private void calcConsumptionByMileage(ChartData chartData) {
	    	double refMileage = 0d;
	    	double fuel = 0d;
	    	
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(null).iterator();
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
	    		if(refMileage==0) {
	    			refMileage = rec.mileage;
	    		} else {
		    		if(!rec.isForgottenRefill()) fuel += rec.refill;
		    		if(rec.matchCategory(category) && rec.refill!=0d && !rec.isForgottenRefill() && !rec.isPartialRefill()) {
			    		double distance = rec.mileage-refMileage;
			    		// rec.id is passed as the third argument here, where the monthly and price
			    		// charts pass 0. A zero distance or zero fuel gives no point, which avoids
			    		// a division by zero.
			    		if(distance!=0 && fuel!=0) chartData.addItem(rec.mileage, 100d*(fuel/distance),rec.id); 
		    		}
		    		// Any non-partial refill, forgotten ones included, starts a new interval. A
		    		// forgotten refill therefore resets the reference without producing a point.
		    		if(rec.refill!=0d && !rec.isPartialRefill()) {
		    			refMileage = rec.mileage;
		    			fuel = 0d;
		    		}
	    		}
	    	}

	    	chartData.setMinY(0);
	    	chartData.setMaxY(Formats.roundConsumption(chartData.getMaxY()));
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	return  Formats.formatConsumptionWithUnit(value);
				}

				@Override
				public String getLabelX(double value, int x) {
					 return Formats.formatMileageWithUnit(value);
				}
			});
	    }

	    /**
	     * Same interval logic as calcConsumptionByMileage, but plots distance / fuel. With the
	     * same example numbers this gives 500 / 45, about 11.1.
	     */
	    private void calcFuelEconomyByMileage(ChartData chartData) {
	    	double refMileage = 0d;
	    	double fuel = 0d;
	    	java.util.Iterator<AMRecord> i = amdb.getRecords(null).iterator();
	    	while(i.hasNext()) {
	    		AMRecord rec = i.next();
	    		if(refMileage==0) {
	    			refMileage = rec.mileage;
	    		} else {
		    		if(!rec.isForgottenRefill()) fuel += rec.refill;
		    		if(rec.matchCategory(category) && rec.refill!=0 && !rec.isForgottenRefill() && !rec.isPartialRefill()) {
			    		double distance = rec.mileage-refMileage;
			    		if(distance!=0 && fuel!=0) chartData.addItem(rec.mileage, distance/fuel,rec.id);
		    		}
		    		if(rec.refill!=0d && !rec.isPartialRefill()) {
		    			refMileage = rec.mileage;
		    			fuel = 0;
		    		}
	    		}
	    	}

	    	chartData.setMinY(0);
	    	chartData.setMaxY(Formats.roundFuelEconomy(chartData.getMaxY()));
	    	chartData.setLabeller(new ChartData.Labeller() {
				@Override
				public String getLabelY(double value, int x) {
			    	return  Formats.formatFuelEconomyWithUnit(value);
				}

				@Override
				public String getLabelX(double value, int x) {
					 // The x value is the odometer reading of the full refill that closed the
					 // interval.
					 return Formats.formatMileageWithUnit(value);
				}
			});
	    }
}
