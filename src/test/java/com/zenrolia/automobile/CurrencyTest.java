/*
 * Checks the currency screen and currency conversion. The refresh item fetches rates over HTTP and
 * converts them into the home currency, typed rates persist in Main.prefs, and the entry form
 * converts a cost typed in another currency. Before each test a temporary rates file is served on
 * a free local port, and the http.proxyHost and http.proxyPort system properties send plain HTTP
 * there. After each test the server stops and the properties are cleared, so other tests connect
 * normally. Network results arrive on another thread, so tests poll with waitFor before asserting.
 */
package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.zenrolia.automobile.util.ForeignCurrency;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ratesserver.RatesServer;

/**
 * Update fetches the rates from the stand-in rates server, reached through the JVM's proxy
 * setting as a user would point the app at it.
 */
public class CurrencyTest extends AppTestBase {
    /**
     * Ids of the screen's Add and Update menu items, passed to clickMenuItem.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int REFRESH_ID = Menu.FIRST + 1;
    /**
     * Set before each test and stopped after it; the proxy port comes from it.
     */
    private HttpServer server;

    @Before
    public void startRatesServer() throws Exception {
        Path rates = Files.createTempFile("rates", ".txt");
        // Each line gives units of a foreign currency per one unit of the base. With a EUR home
        // the stored rate is the reciprocal: CHF 0.9351 gives 1 / 0.9351 ≈ 1.0694, shown as
        // "1.069".
        Files.write(rates, "USD 1.0812\nCHF 0.9351\nCZK 24.312\n".getBytes());
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // proxy setting.
        server = RatesServer.start(rates, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        storeGolf();
    }

    @After
    public void stopRatesServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private CurrencyActivity openCurrencies(String home) {
        // The default currency is set before the screen opens, because the screen reads it when it
        // fills its rows.
        Main.prefs.setDefaultCurrency(home);
        return clickAndOpen(startMain().get(), R.id.buttonCurrencies, CurrencyActivity.class);
    }

    private static View row(CurrencyActivity currencies, int i) {
        // Row i is the i-th child of the list layout, and the tests line it up with index i of the
        // stored currency list.
        return ((LinearLayout) currencies.findViewById(R.id.currencyList)).getChildAt(i);
    }

    private static void typeRate(CurrencyActivity currencies, int i, String rate) {
        ((android.widget.TextView) row(currencies, i).findViewById(R.id.exchangeRate)).setText(rate);
    }

    @Test
    public void updateStoresTheServedRatesInTheHomeCurrency() throws Exception {
        CurrencyActivity currencies = openCurrencies("EUR");
        shadowOf(currencies).clickMenuItem(REFRESH_ID);
        // The wait ends once row 0 shows the reciprocal of the CHF rate, rounded to three
        // decimals.
        waitFor(() -> "1.069".equals(text(row(currencies, 0), R.id.exchangeRate)));
        List<ForeignCurrency> stored = Main.prefs.getOtherCurrencies();
        assertEquals("CHF", stored.get(0).code);
        assertEquals(1 / 0.9351, stored.get(0).rate, 0.0001);
        assertEquals(1 / 24.312, stored.get(1).rate, 0.00001);
        // PLN is absent from the served file, so it keeps the rate 4.035.
        assertEquals("PLN", stored.get(2).code);
        assertEquals(4.035, stored.get(2).rate, 0.0001);
        assertEquals("1.069", text(row(currencies, 0), R.id.exchangeRate));
    }

    @Test
    public void updateConvertsToAnotherHomeAndRefusesAnUnservedOne() throws Exception {
        CurrencyActivity currencies = openCurrencies("CHF");
        shadowOf(currencies).clickMenuItem(INSERT_ID);
        type(currencies, R.id.homeCurrency, "CHF");
        ((android.widget.TextView) row(currencies, 1).findViewById(R.id.currencyCode)).setText("USD");
        shadowOf(currencies).clickMenuItem(REFRESH_ID);
        // Polls until the USD row's rate has moved off 1.0, the sign that the update has written
        // it.
        waitFor(() -> Main.prefs.getOtherCurrencies().get(1).rate != 1.0f);
        List<ForeignCurrency> stored = Main.prefs.getOtherCurrencies();
        // With a CHF home, one EUR is 0.9351 CHF and one USD is 0.9351 / 1.0812 ≈ 0.8649 CHF.
        assertEquals(0.9351, stored.get(0).rate, 0.0001);
        assertEquals(0.9351 / 1.0812, stored.get(1).rate, 0.0001);

        type(currencies, R.id.homeCurrency, "JPY");
        // JPY is not in the served file, so the update stops and shows a toast instead of storing
        // rates.
        shadowOf(currencies).clickMenuItem(REFRESH_ID);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Did not find home currency JPY", ShadowToast.getTextOfLatestToast());
        // After the refusal the first stored rate reads 1.0, not the 0.9351 stored for the CHF
        // home.
        assertEquals(1.0, Main.prefs.getOtherCurrencies().get(0).rate, 0.0001);
    }

    @Test
    public void typedRatesAreKeptAndRowsAddedAndDeleted() {
        Main.prefs.setDefaultCurrency("EUR");
        // The first instance is torn down with a typed but unsaved rate. The second shows it saved
        // and formatted to three decimals: 1.2 becomes "1.200".
        ActivityController<CurrencyActivity> first = Robolectric.buildActivity(CurrencyActivity.class).setup();
        typeRate(first.get(), 0, "1.2");
        first.pause().stop().destroy();
        ActivityController<CurrencyActivity> again = Robolectric.buildActivity(CurrencyActivity.class).setup();
        assertEquals("1.200", text(row(again.get(), 0), R.id.exchangeRate));

        // a rate typed but not yet saved survives Add, a delete and a home currency change
        typeRate(again.get(), 1, "0.05");
        shadowOf(again.get()).clickMenuItem(INSERT_ID);
        // Add grows the list from 3 to 4 and saves row 1's typed 0.05 on the way.
        assertEquals(4, Main.prefs.getOtherCurrencies().size());
        assertEquals("0.050", text(row(again.get(), 1), R.id.exchangeRate));
        assertEquals(0.05, Main.prefs.getOtherCurrencies().get(1).rate, 0.00001);
        typeRate(again.get(), 1, "0.04");
        // Deleting row 0 shifts CZK to index 0, carrying the 0.04 typed just before the delete.
        click(row(again.get(), 0).findViewById(R.id.delete));
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("CZK", Main.prefs.getOtherCurrencies().get(0).code);
        assertEquals(0.04, Main.prefs.getOtherCurrencies().get(0).rate, 0.00001);
        assertEquals("0.040", text(row(again.get(), 0), R.id.exchangeRate));
        assertEquals(3, ((LinearLayout) again.get().findViewById(R.id.currencyList)).getChildCount());
        typeRate(again.get(), 1, "4.5");
        // Changing the home currency redraws the rows but keeps the 4.5 typed in row 1.
        type(again.get(), R.id.homeCurrency, "GBP");
        assertEquals("4.500", text(row(again.get(), 1), R.id.exchangeRate));
        assertEquals(4.5, Main.prefs.getOtherCurrencies().get(1).rate, 0.00001);
        again.recreate(); // the restored home currency comes before the rows are filled
        assertEquals(3, Main.prefs.getOtherCurrencies().size());
    }

    @Test
    public void entryConvertsACostTypedInAnotherCurrency() {
        // Typing cost 60 and then picking currency item 1 from the cost label converts it for
        // display. With € at 0.873 home per euro, 60 / 0.873 ≈ 68.73.
        EntryActivity entry = clickAndOpen(startMain().get(), R.id.buttonAdd, EntryActivity.class);
        type(entry, R.id.editMileage, "11600");
        type(entry, R.id.editCost, "60");
        click(entry.findViewById(R.id.labelCost));
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals("€", text(entry.getWindow().getDecorView(), R.id.labelCost));
        assertEquals("68.73", text(entry.getWindow().getDecorView(), R.id.editCost));
        type(entry, R.id.editCost, "50");
        // Picking a date does not convert the typed 50 again, so it still reads 50.00.
        RecurrRemindersTest.pickDate(entry, R.id.editDate, 2024, 3, 25);
        assertEquals("50.00", text(entry.getWindow().getDecorView(), R.id.editCost));
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        com.zenrolia.automobile.data.AutoMobilDB db = openDb("Golf");
        // The record is stored in the home currency: 50 × 0.873 = 43.65. It sits at index 4, after
        // the four records Golf starts with.
        assertEquals(50 * 0.873, db.getRecords(null).get(4).cost, 0.001);
        db.close();
    }
}
