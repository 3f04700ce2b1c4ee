/*
 * Checks the rules the screens rest on, without going through the screens. It covers statistics
 * over full, partial and forgotten refills plus recurring costs, and how recurring costs are
 * counted in date ranges and months. It also covers when reminders fall due and how they advance,
 * marker hits on line and pie charts, and unit conversion in Formats. The last check is that
 * registration refuses invalid keys. The expected numbers are worked out by hand from the records
 * each test stores.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.ChartData;
import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.data.Prefs;
import com.zenrolia.automobile.data.Stats;
import com.zenrolia.util.Register;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Date;

/** The rules that the screens rest on. */
public class RulesTest extends AppTestBase {

    /**
     * kind 0 stores a plain full refill, 1 marks it partial and 2 marks it as following a
     * forgotten refill.
     */
    private static AMRecord refill(Date date, double mileage, double refill, double cost, int kind) {
        AMRecord rec = record(date, mileage, refill, cost, null, null);
        if (kind == 1)
            rec.setPartialRefill();
        if (kind == 2)
            rec.setForgottenRefill();
        return rec;
    }

    @Test
    public void statsCountPartialAndForgottenRefillsAndRecurringCosts() {
        storeCar("Golf",
                refill(day(2024, 1, 1), 10000, 0, 0, 0),
                refill(day(2024, 1, 11), 10400, 32, 48, 0),
                refill(day(2024, 1, 21), 10600, 10, 15, 1),
                refill(day(2024, 1, 31), 10900, 30, 45, 0),
                refill(day(2024, 2, 5), 11000, 5, 0, 1), // dropped with the forgotten refill
                refill(day(2024, 2, 10), 11200, 25, 37.5, 2),
                refill(day(2024, 3, 1), 11700, 45, 67.5, 0));
        AutoMobilDB db = openDb("Golf");
        AMRecurringCost monthly = new AMRecurringCost();
        monthly.date = day(2024, 1, 15);
        monthly.enddate = day(2024, 12, 31);
        monthly.setInterval(AMRecurringCost.Interval.MONTHLY.ordinal());
        monthly.cost = 10;
        db.addRecurringCost(monthly);
        Stats stats = new Stats(db);
        stats.calc(day(2024, 1, 1), day(2024, 3, 1), null);
        db.close();

        // The last full fill-up took 45 l over 500 km (11200 to 11700), which gives 9 per 100.
        assertEquals(9, stats.getCurrentConsumption(), 0.0001);
        // The forgotten refill breaks the chain, so the 11000 and 11200 legs and their 5 l and 25
        // l drop out. That leaves 32+10+30+45 = 117 l over 900 km (10000 to 10900) plus 500 km,
        // which is 1400 km.
        assertEquals(117.0 / 1400 * 100, stats.getAverageConsumption(), 0.0001);
        assertEquals(1700, stats.getTotalMileage(), 0.0001);
        // The fuel costs 48+15+45+0+37.5+67.5 = 213. The recurring 10 falls on 15 January and 15
        // February, which adds 20 for 233.
        assertEquals(233, stats.getTotalCost(), 0.0001);
        assertEquals(233.0 / 1700, stats.getCostPerDistance(), 0.0001);
        // 1 January to 1 March 2024 spans 60 days, so the cost per day times 30 is the monthly
        // figure.
        assertEquals(233.0 / 60 * 30, stats.getAverageMonthlyCost(), 0.0001);
    }

    @Test
    public void recurringCostCountsBothEndsOfTheRange() {
        AMRecurringCost monthly = new AMRecurringCost();
        monthly.date = day(2024, 1, 15);
        monthly.enddate = day(2024, 4, 15);
        monthly.setInterval(AMRecurringCost.Interval.MONTHLY.ordinal());
        monthly.cost = 10;
        // Both ends count: 15 January, February, March and April give 4 times 10.
        assertEquals(40, monthly.totalCostForTimeSpan(day(2024, 1, 15), day(2024, 4, 15)), 0.001);
        // Moving each end by a day leaves only 15 February and 15 March, so the total is 20.
        assertEquals(20, monthly.totalCostForTimeSpan(day(2024, 1, 16), day(2024, 4, 14)), 0.001);
        // A range wider than the cost's own dates is clipped to them, so the total stays 40.
        assertEquals(40, monthly.totalCostForTimeSpan(day(2023, 1, 1), day(2025, 1, 1)), 0.001);
        assertEquals(10, monthly.totalCostForMonthYear(Calendar.FEBRUARY, 2024), 0.001);
        // May lies after the end date of 15 April, so nothing is due.
        assertEquals(0, monthly.totalCostForMonthYear(Calendar.MAY, 2024), 0.001);
    }

    @Test
    public void remindersAreDueByDateOrMileageAndAdvance() {
        storeCar("Golf", record(day(2024, 1, 1), 10900, 0, 0, null, null));
        AutoMobilDB db = openDb("Golf");
        AMReminder reminder = new AMReminder();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 2);
        reminder.date = cal.getTime();
        assertFalse(reminder.isDue(db));
        // A date two days ahead is not due yet, but the start of tomorrow already is.
        cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        reminder.date = cal.getTime();
        assertTrue(reminder.isDue(db));

        reminder.setDaysReminder(false);
        reminder.setMileageReminder(true);
        reminder.mileage = 11000;
        assertFalse(reminder.isDue(db));
        // The car stands at 10900, below the 11000 mark. A record at 11000 makes the reminder due.
        db.addRecord(record(new Date(), 11000, 0, 0, null, null));
        assertTrue(reminder.isDue(db));

        reminder.setDaysReminder(true);
        reminder.intervalmileage = 5000;
        reminder.intervaldays = 30;
        reminder.advance(db);
        // Advancing adds the interval to each kind that is set: 11000 + 5000 = 16000, and the date
        // moves 30 days from today.
        assertEquals(16000, reminder.mileage, 0.001);
        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 29);
        assertTrue(reminder.date.after(cal.getTime()));
        assertFalse(reminder.isDue(db));
        db.close();
    }

    @Test
    public void chartMarksTheNearestPointAndThePieSliceUnderTheTap() {
        ChartData graph = new ChartData();
        graph.addItem(0, 0, 1);
        graph.addItem(10, 10, 2);
        graph.addItem(20, 5, 3);
        graph.setBounds(200, 100);
        // In a 200 by 100 area the x values 0 to 20 map to pixels 0 to 200. The tap at x 95 is
        // nearest the point with x 10, whose pixel x is 100.
        graph.markNearestChartItem(95, 5);
        assertEquals("10", graph.getMarkerLabelX());
        assertEquals(100, graph.getMarkerPoint().x, 0.001);

        ChartData pie = new ChartData();
        pie.setPie(true);
        // The slices hold 10 and 30 of a total 40, so A takes a quarter and B three quarters of
        // the circle.
        pie.addPieItem(10);
        pie.addPieItem(30);
        pie.setBounds(200, 200);
        pie.setLabeller(new ChartData.Labeller() {
            public String getLabelX(double d, int i) {
                return i == 0 ? "A" : "B";
            }

            public String getLabelY(double d, int i) {
                return "";
            }
        });
        pie.markNearestChartItem(199, 110);
        assertEquals("A", pie.getMarkerLabelX());
        pie.markNearestChartItem(100, 199);
        assertEquals("B", pie.getMarkerLabelX());
        pie.markNearestChartItem(100, 1);
        assertEquals("B", pie.getMarkerLabelX());
        // The tap lies outside the 200 by 200 bounds yet still marks a slice.
        pie.markNearestChartItem(500, 100);
        assertEquals("A", pie.getMarkerLabelX());
    }

    @Test
    public void formatsConvertBetweenStoredAndDisplayedUnits() {
        Main.prefs.setDistanceUnit(Prefs.MI);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("refillunit", Prefs.GAL).commit();
        // 16.09 km is 10 miles. Below, 3.785 l is one gallon, and 1.6 per litre is 6.056 per
        // gallon.
        assertEquals("10", Formats.formatMileage(16.09));
        assertEquals(16.09, Formats.parseMileage("10"), 0.0001);
        assertEquals("1", Formats.formatRefill(3.785));
        assertEquals(3.785, Formats.parseRefill("1"), 0.0001);
        assertEquals("3.4", Formats.formatConsumption(8));
        assertEquals("35.3", Formats.formatFuelEconomy(15));
        assertEquals("6.056", Formats.formatFuelPrice(1.6));
        assertEquals(1.6, Formats.parseFuelPrice("6.056"), 0.0001);
        Main.prefs.setDistanceUnit(Prefs.KM);
        assertEquals("16.1", Formats.formatMileage(16.09));
        assertEquals("£1,234.50", Formats.formatCurrencyWithUnit(1234.5));
    }

    @Test
    public void registrationKeyCheckRefusesWhatItMust() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.setUserName(context, "alice");
        assertFalse(Register.isKeyValid("", activity));
        assertFalse(Register.isKeyValid("not a number", activity));
        assertFalse(Register.isKeyValid("123456789", activity));
        Prefs.setRegKey(context, "987654321");
        assertFalse(Register.isRegistered(activity));
    }
}
