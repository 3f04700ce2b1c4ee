/*
 * Models a repeating expense with a start date, an end date, an interval, a cost, a category and a
 * note. The enum Interval advances a Calendar by one period. nextDate uses that step so
 * totalCostForTimeSpan can count occurrences that fall in a range, and totalCostForMonthYear
 * builds that range for a single month. The cost also converts to and from a Palm byte record,
 * where the interval is stored as a number of months.
 */
package com.zenrolia.automobile.data;

import android.content.Context;
import android.util.Log;

import com.zenrolia.automobile.R;
import com.zenrolia.automobile.util.PalmDatabase;
import com.zenrolia.automobile.util.PalmRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class AMRecurringCost {
	public Date date;
	public Date enddate;
	public Interval interval;
	public double cost;
	public String category;
	public String note;
	public int id;

	private int flags;

	private static final String EMPTY = "";

	public AMRecurringCost() {
		// Sets the start to today at 00:00:00, the end to one year later, and the interval to
		// yearly.
		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		date = cal.getTime();
		cal.add(Calendar.YEAR, 1);
		enddate = cal.getTime();
		interval = Interval.YEARLY;
	}

	public void setInterval(int interval) {
		// The int is an index into Interval.values() in declaration order, so 0 is MONTHLY and 3
		// is YEARLY. A larger value is logged and the current interval is kept.
		if (interval < Interval.values().length)
			this.interval = Interval.values()[interval];
		else
			Log.v("AutoMobile.AMRecurringCost", "Invalid interval " + interval);
	}

	public Interval getInterval() {
		return interval;
	}

	public int getIntervalInt() {
		return interval.ordinal();
	}

	public String getNote() {
		return note != null ? note : EMPTY;
	}

	public String getCategory() {
		return category != null ? category : EMPTY;
	}

	public boolean matchCategory(String category) {
		if (category == null || category.length() == 0)
			return true;
		return getCategory().equals(category);
	}

	protected void setID(int i) {
		id = i;
	}

	public int getID() {
		return id;
	}

	protected void setFlags(int f) {
		flags = f;
	}

	protected int getFlags() {
		return flags;
	}

	private Date nextDate(Date current)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		// Calendar clamps month ends, so Jan 31 plus one month is Feb 28 or 29, and later steps
		// continue from the clamped day.
		interval.add(cal);
		return cal.getTime();
	}
	
	/**
	 * returns total cost for timespan
	 * 
	 * @param from
	 * @param until
	 * @return
	 */
	public double totalCostForTimeSpan(Date from, Date until) {
		// Steps from the start date, one interval at a time, until the first occurrence on or
		// after from, then adds cost for each occurrence up to until and enddate. For example, a
		// start of Jan 15, monthly, cost 10, and a range of Mar 1 to Mar 31 count only Mar 15,
		// giving 10.
		Date curdate = date;
		// first skip to range
		while (curdate.before(from))
			curdate = nextDate(curdate);

		double total = 0;

		// Both upper bounds are inclusive, and a zero or empty span yields 0.
		while (!curdate.after(until) && !curdate.after(enddate)) {
			total += cost;

			curdate = nextDate(curdate);
		}
		return total;
	}

	/**
	 * toString
	 * 
	 * @return a string representation of this recurring cost
	 */
	public String toString() {
		return Formats.formatDate(date) + " - " + Formats.formatDate(enddate)
				+ ": " + Formats.formatCurrencyWithUnit(cost);
	}

	/**
	 * returns total cost for month and year
	 * 
	 * @param month
	 * @param year
	 * @return
	 */
	public double totalCostForMonthYear(int month, int year) {
		Calendar cal = Calendar.getInstance();

		// clear() zeroes the time fields so the range starts at midnight. month is Calendar's
		// zero-based month.
		cal.clear();
		cal.set(year, month, 1);
		Date from = cal.getTime();
		cal.add(Calendar.MONTH, 1);
		// Stepping back one second from the next month's start makes the range end inclusive at
		// the last second of the month.
		cal.add(Calendar.SECOND, -1); // last second of month
		return totalCostForTimeSpan(from, cal.getTime());
	}

	public void loadFromPalm(PalmRecord palmRecord) {
		byte[] data = palmRecord.getData();
		date = PalmDatabase.palmdateFromBytes(data, 0);

		// The layout is a date at 0, a flag short at 2, cents at 8, the end date at 12, an
		// interval in months at 14, and the note from 16.
		int flg = PalmDatabase.shortFromBytes(data, 2);
		boolean neg = false;
		if ((flg & 16) != 0)
			neg = true;// Flag2
		// The low 28 bits hold cents. Flag bit 16 makes the cost negative.
		long c = PalmDatabase.intFromBytes(data, 8) & 0x0fffffff;
		if (neg)
			cost = ((double) -c) / 100;
		else
			cost = ((double) c) / 100;

		enddate = PalmDatabase.palmdateFromBytes(data, 12);
		// Codes 1, 3, 6 and 12 months map to the four intervals. Any other code is logged and the
		// current interval is left unchanged.
		switch (PalmDatabase.shortFromBytes(data, 14)) 
		{	case 1:
			interval = Interval.MONTHLY;
			break;
	    case 3:
			interval = Interval.QUARTERLY;
			break;
	    case 6:
	    	interval = Interval.HALFYEARLY;
	    	break;
	    case 12:
	    	interval = Interval.YEARLY;
	    	break;
	    default:
	    	Log.v("AutoMobile","Unknown recurring cost interval "
							+ PalmDatabase.shortFromBytes(data, 14) + " months");
		}	
		note = PalmDatabase.stringFromBytes(data, 16, data.length - 16);
		category = palmRecord.getCategory();
	}

	/**
	 * toPalmRecord
	 * 
	 * @return a PalmRecord representation of this recurring cost
	 */
	public PalmRecord toPalmRecord() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			b.write(PalmDatabase.palmdateToBytes(date));
			// Writes the two flag bytes at offsets 2 and 3, where loadFromPalm reads its flag
			// short.
			b.write(128);// flag1
			// The cost is written as its magnitude; bit 16 of flag 2 carries the sign.
			b.write(cost < 0 ? 16 : 0); // flag 2

			// Bytes 4 to 7 are written as zero, which keeps the cost at offset 8.
			b.write(PalmDatabase.intToBytes(0L));
			b.write(PalmDatabase.intToBytes((long) (Math.abs(cost) * 100)));
			b.write(PalmDatabase.palmdateToBytes(enddate));
			// Writes the month count that loadFromPalm maps back to the same interval.
			switch (interval)
			{
			case MONTHLY:			
				b.write(PalmDatabase.shortToBytes(1));
				break;
			case QUARTERLY:
				b.write(PalmDatabase.shortToBytes(3));
				break;
			case HALFYEARLY:
				b.write(PalmDatabase.shortToBytes(6));
				break;
			case YEARLY:
				b.write(PalmDatabase.shortToBytes(12));
				break;
			default:
				Log.v("AutoMobile.AMRecurringCost", "Unhandled interval " + interval);
			}

			b.write(PalmDatabase.stringToBytes(note));
			b.write(0); // end string			
		} catch (IOException ex) {
			Log.v("AutoMobile.AMRecurringCost", "Error saving in Palm format");
		}
		PalmRecord pr = new PalmRecord();
		pr.setData(b.toByteArray());
		pr.setCategory(category);
		return pr;
	}

	/**
	 * Each constant advances a Calendar by its period and names a string resource for display.
	 */
	public enum Interval {
		MONTHLY(R.string.MonthlyInterval) {
			@Override
			public void add(Calendar targetDate) {
				targetDate.add(Calendar.MONTH, 1);
			}
		},
		QUARTERLY(R.string.QuarterlyInterval) {
			@Override
			public void add(Calendar targetDate) {
				targetDate.add(Calendar.MONTH, 3);
			}
		},
		HALFYEARLY(R.string.HalfYearlyInterval) {
			@Override
			public void add(Calendar targetDate) {
				targetDate.add(Calendar.MONTH, 6);
			}
		},
		YEARLY(R.string.YearlyInterval) {
			@Override
			public void add(Calendar targetDate) {
				targetDate.add(Calendar.YEAR, 1);
			}
		};

			public abstract void add(Calendar targetDate);

			public String getDisplayString(Context c) {
				return c.getString(resId);
			}

			private Interval(int res) {
				resId = res;
			}

			private int resId;
		}
}
