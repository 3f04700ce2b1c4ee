/*
 * Drives the statistics and chart screens on a stored car with a yearly insurance cost. Totals and
 * consumption are read from the statistics list, and the test checks how they follow the category,
 * date preset and from-date picker. On the chart screen it waits for the background calculation
 * and checks point counts and maxima per chart type. It also checks the marker after a tap and the
 * zoom menu. A final test leaves the chart during a long calculation and checks that no thread
 * crashes.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrolia.automobile.data.AMRecord;
import com.zenrolia.automobile.data.AMRecurringCost;
import com.zenrolia.automobile.data.AutoMobilDB;
import com.zenrolia.automobile.data.ChartData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StatsChartTest extends AppTestBase {

    private void storeGolfWithInsurance() {
        storeGolf();
        AutoMobilDB db = openDb("Golf");
        AMRecurringCost insurance = new AMRecurringCost();
        insurance.date = day(2024, 1, 1);
        insurance.enddate = day(2025, 1, 1);
        insurance.cost = 300;
        insurance.category = "Insurance";
        db.addRecurringCost(insurance);
        db.close();
    }

    /**
     * Finds the list row whose CAPTION equals the string resource and returns its VALUE. It
     * returns null when no row matches, which fails the assertEquals that uses it.
     */
    private static String row(StatsActivity stats, int caption) {
        ListView list = (ListView) stats.findViewById(R.id.statsList);
        String name = stats.getString(caption);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
            if (name.equals(item.get("CAPTION")))
                return (String) item.get("VALUE");
        }
        return null;
    }

    private static void select(Spinner spinner, int position) {
        // The idle call lets the spinner's listener run and refresh the screen before it is read.
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void statisticsFollowPresetsPickersAndCategory() {
        storeGolfWithInsurance();
        StatsActivity stats = clickAndOpen(startMain().get(), R.id.buttonStats, StatsActivity.class);
        assertEquals("£532.50", row(stats, R.string.TotalCost));
        assertEquals("7 l", row(stats, R.string.CurrentConsumption));
        assertEquals("7.5 l", row(stats, R.string.AverageConsumption));

        select((Spinner) stats.findViewById(R.id.categorySpinner), 1);
        assertEquals("£112.50", row(stats, R.string.TotalCost));
        select((Spinner) stats.findViewById(R.id.categorySpinner), 0);

        select((Spinner) stats.findViewById(R.id.dateIntervalSpinner), 3);
        assertEquals("£0.00", row(stats, R.string.TotalCost));

        // A from-date of 1 March 2024 is expected to show as 01/03/2024 and change the total.
        RecurrRemindersTest.pickDate(stats, R.id.fromDate, 2024, 3, 1);
        assertEquals("01/03/2024", text(stats.getWindow().getDecorView(), R.id.fromDate));
        assertEquals("£472.50", row(stats, R.string.TotalCost));
    }

    private static ChartData waitForChart(ChartView view) throws Exception {
        // The data object is captured before idling, so the wait polls the same object that the
        // calculation updates.
        final ChartData data = view.getChartData();
        idle();
        waitFor(() -> !data.isUpdating());
        return data;
    }

    @Test
    public void chartsDrawTheDataZoomAndMarkTheNearestPoint() throws Exception {
        storeGolfWithInsurance();
        ChartActivity chart = clickAndOpen(startMain().get(), R.id.buttonChart, ChartActivity.class);
        ChartView view = (ChartView) chart.findViewById(R.id.viewChart);
        ChartData data = waitForChart(view);
        assertEquals(2, data.getPointCount());
        assertEquals(8, data.getMaxY(), 0.001);

        // The view is drawn into a bitmap before the tap, so the tap is mapped on a drawn chart.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A down and an up at (1,1), near the top-left corner, mark the point labelled 10,500 km
        // and 8 l.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("10,500 km", data.getMarkerLabelX());
        assertEquals("8 l", data.getMarkerLabelY());

        Spinner type = (Spinner) chart.getSupportActionBar().getCustomView();
        // Each row holds the point count and maximum Y for the spinner position with the same
        // index. Row 1 is never read because position 1 is skipped.
        int[][] pointsAndMaxY = {{3, 700}, {0, 0}, {3, 300}, {2, 2}};
        for (int position : new int[] {0, 2, 3}) {
            select(type, position);
            data = waitForChart(view);
            assertEquals(pointsAndMaxY[position][0], data.getPointCount());
            assertEquals(pointsAndMaxY[position][1], data.getMaxY(), 0.001);
        }
        select(type, 4);
        data = waitForChart(view);
        assertTrue(data.isPie());
        assertEquals(3, data.getPointCount());

        shadowOf(chart).clickMenuItem(Menu.FIRST + 1);
        // One zoom-in gives a factor of 1.5. After two zoom-outs the factor is expected to be back
        // at 1.0 and not below.
        assertEquals(1.5f, view.mScaleFactor, 0.001);
        shadowOf(chart).clickMenuItem(Menu.FIRST + 2);
        shadowOf(chart).clickMenuItem(Menu.FIRST + 2);
        assertEquals(1.0f, view.mScaleFactor, 0.001);
        assertFalse(chart.isFinishing());
    }

    @Test
    public void leavingTheChartWhileItIsCalculatedLetsTheCalculationEnd() throws Exception {
        // 3000 daily records, 86400000 ms apart from a fixed start, span 99 calendar months. That
        // makes the monthly cost chart end with 99 points.
        AMRecord[] days = new AMRecord[3000];
        for (int i = 0; i < days.length; i++)
            days[i] = record(new Date(1600000000000L + i * 86400000L), 10000 + i * 50, 30, 45, null, null);
        storeCar("Golf", days);
        Main.prefs.setChartType(ChartActivity.ChartType.COSTBYMONTH);
        Main main = startMain().get();
        click(main.findViewById(R.id.buttonChart));
        ActivityController<ChartActivity> chart = Robolectric.buildActivity(ChartActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on background threads reach this default handler. The handler is set before the
        // idle call so it is in place while the calculation runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        idle(); // the chart type's selection starts the calculation
        final ChartData data = ((ChartView) chart.get().findViewById(R.id.viewChart)).getChartData();
        // The activity is torn down while the calculation may still be running.
        chart.pause().stop().destroy();
        try {
            // The wait ends on the first crash or when all 99 months are counted. The old handler
            // is restored even if the wait throws.
            waitFor(() -> !crashes.isEmpty() || data.getPointCount() == 99);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }
}
