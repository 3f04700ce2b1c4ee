/*
 * Computes driving and cost statistics for one date range and category by walking every record
 * from AutoMobilDB once in calc and storing running totals in fields. The getters only derive
 * ratios from those totals, so calc must be called first; before that they return 0 or null.
 * Consumption is tracked per full-refill segment: partial refills accumulate until the next full
 * refill closes the segment, and a forgotten refill discards it. Recurring costs for the category
 * are added to the total after the record walk.
 */
package com.zenrolia.automobile.data;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Stats {
	
	private Date firstDate;
	private Date lastDate;
	private double drivenMileage;
	private double totalcost;
	private double fuelMileage;
	/**
	 * Distance between the last two full refills, paired with currentRefill for the current
	 * consumption figures.
	 */
	private double currentFuelMileage;
	private int totalDays;
	/**
	 * Fuel bought over the last complete full-refill segment, including partial refills inside it.
	 */
	private double currentRefill;
	private double sumrefill;
	private Date lastRefillDate;
	private double lastRefillMileage;
	/**
	 * Largest single refill seen in range, used as the tank-size estimate for range predictions.
	 */
	private double maxrefill;
	private final AutoMobilDB amdb;

	public Stats(AutoMobilDB amdb) {
		this.amdb = amdb;
	}
	
	public void calc(Date begin, Date end, String category) {
		Log.v("AutoMobile.Stats", "calc " +begin+ " to "+end);
		List<AMRecord> recs = amdb.getRecords(null);
		// With no records the method returns before resetting anything, so the fields keep the
		// values of the previous call.
		if ( recs.size() == 0 ) return;
		AMRecord rec0 = recs.get(0);
		lastRefillDate = rec0.date;
		lastDate = lastRefillDate;
		firstDate = null;
		lastRefillMileage = rec0.mileage;

		totalcost = 0;
		drivenMileage = 0;
		fuelMileage = 0;
		currentFuelMileage = 0;
		currentRefill = 0;
		sumrefill = 0;
		maxrefill = 0;
		double lastMileage = rec0.mileage;
		boolean first = true;
		// refills of partial refills since the last full refill
		double partialRefill = 0;
		// mileage at the last full refill
		double lastFullRefillMileage = lastMileage;
		for ( AMRecord rec : recs ) {
			double refill = 0;
			// The loop stops at the first record dated after end, so later entries in the list are
			// never examined.
			if ( rec.date.compareTo(end) > 0) {
				break;  //over end
			}
			if ( firstDate == null && rec.date.compareTo(begin) >= 0) {
				firstDate = rec.date;					
			}
			boolean inCat = rec.matchCategory(category);
			boolean inTime = rec.date.compareTo(begin) >= 0 ;
			boolean calc = inCat && inTime;

			if ( calc  ) {
				totalcost += rec.cost;
			}
			// lastMileage advances on every record, even ones outside the range or category, so
			// only distance from the previous record is counted and distance before begin is
			// excluded.
			if ( calc  && rec.mileage >= lastMileage) {
				drivenMileage += rec.mileage - lastMileage;
			}
			// The first record's refill is ignored because it only sets the starting odometer and
			// tank baseline.
			if ( ! first ) {
				refill = rec.refill;
			}

			double mileage = rec.mileage;
			if ( calc && refill != 0  ) {						
				if ( maxrefill < refill ) {
					maxrefill = refill;
				}
				// Example: full refill at 1000, partial 20 at 1300, full 25 at 1600 gives
				// currentRefill 45 over currentFuelMileage 600, that is 7.5 per 100.
				if (rec.isPartialRefill()) {
					sumrefill += refill;
					partialRefill += refill;
				} else {
					// A forgotten refill makes the segment unusable, so the partial refills
					// already added to sumrefill are taken back out and no distance is credited.
					if ( rec.isForgottenRefill() ) {
						currentRefill = 0;
						sumrefill -= partialRefill;
					} else {
						sumrefill += refill;
						currentRefill = partialRefill + refill;
						lastRefillDate = rec.date;
						lastRefillMileage = mileage;
						fuelMileage += mileage - lastFullRefillMileage;
						currentFuelMileage = mileage - lastFullRefillMileage;
					}
					partialRefill = 0;							
				}					
			} 
			// Any non-partial refill starts a new segment, even outside the range or category, so
			// the next segment's distance is measured from here.
			if ( refill != 0 && ! rec.isPartialRefill() ) {
				lastFullRefillMileage = mileage;
			}
			lastDate = rec.date;
			lastMileage = rec.mileage;
			first = false;
		}
		if ( firstDate != null && lastDate != null ) {
			totalDays = getDaysBetween(firstDate, lastDate);
		} else {
			totalDays = 0;
		}
		if ( totalDays < 0 ) {
			totalDays = 0;
		}
		for (AMRecurringCost rc : amdb.getRecurringCosts(category) ) {
			totalcost += rc.totalCostForTimeSpan(begin, end);
		}


	}


	public double getCurrentConsumption() {
		if ( currentFuelMileage == 0 || currentRefill == 0 ) {
			return 0;
		}
		// Refill per 100 distance units, for example 40 over 500 gives 8.0.
		return currentRefill / currentFuelMileage * 100;
	}

	public double getCurrentFuelEconomy() {
		if ( currentFuelMileage == 0 || currentRefill == 0 ) {
			return 0;
		}
		// Distance per refill unit, for example 500 over 40 gives 12.5.
		return currentFuelMileage / currentRefill;
	}

	public double getAverageConsumption() {
		if ( sumrefill == 0 || fuelMileage == 0 ) {
			return 0;
		}
		return sumrefill / fuelMileage * 100;
	}

	public double getAverageFuelEconomy() {
		if ( sumrefill == 0 || fuelMileage == 0 ) {
			return 0;
		}
		return fuelMileage / sumrefill;
	}

	public double  getTotalCost() {
		return totalcost;
	}

	public double getAverageMonthlyCost() {
		if ( totalDays == 0 ) {
			return 0;
		}
		
		// Scales the daily cost to a 30-day month, for example 600 over 60 days gives 300.
		return totalcost / totalDays * 30;
	}

	public double getCostPerDistance() {
		if ( drivenMileage == 0 || totalcost == 0 ) {
			return 0;
		}
		return totalcost / drivenMileage;
	}

	public double getTotalMileage() {
		return drivenMileage;
	}

	public double getMileagePerMonth() {
		if ( totalDays == 0 ) {
			return 0;
		}
		return drivenMileage / totalDays * 30;
	}

	public double getMileagePerYear() {
		if ( totalDays == 0 ) {
			return 0;
		}
		return drivenMileage / totalDays * 365;
	}


	public double getAverageRange() {
		// Average distance per refill unit times the largest refill, for example 12.5 times 50
		// gives 625.
		return getAverageFuelEconomy() * maxrefill;
	}

	public Date getLastRefillDate() {
		return lastRefillDate;
	}

	public double getLastRefillMileage() {
		return lastRefillMileage;
	}
	
	public double getNextRefillMileage() {
		double mpg = getCurrentFuelEconomy();
		if ( mpg == 0 ) {
			return 0;
		}
		// Projects from the last full refill using the current segment's economy and the largest
		// refill, for example 10000 + 12.5 × 50 = 10625.
		return getLastRefillMileage() + mpg * maxrefill;		
	}
	

	private static int getDaysBetween (Date startDate, Date endDate)
	{
		//  make sure start is before end
		if (startDate.after(endDate))
		{
			Date swap = endDate;
			endDate = startDate;
			startDate = swap;
		}

		Calendar start = Calendar.getInstance(), 
				end = Calendar.getInstance();

		//  sets up start and end times
		start.setTime(startDate);
		end.setTime(endDate);
		// Starts from the day-of-year difference, which is negative across a year boundary, then
		// adds the full length of each year passed. From day 364 of a 365-day year to day 2 of the
		// next: 2 − 364 = −362, plus 365 gives 3.
		int days = end.get(Calendar.DAY_OF_YEAR)-start.get(Calendar.DAY_OF_YEAR);
		while (start.get(Calendar.YEAR) < end.get(Calendar.YEAR))
		{

			//  adds the number of days in current year to overall days
			days += start.getActualMaximum(Calendar.DAY_OF_YEAR);

			//  goes to next  year
			start.add(Calendar.YEAR, 1);
		}

		return days;
	}



}
