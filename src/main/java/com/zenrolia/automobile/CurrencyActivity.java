/*
 * Edits the list of foreign currencies stored in Main.prefs, each with an exchange rate into the
 * home currency shown at the top. Rows are rebuilt from preferences on resume and after each
 * change. Typed rates live only in the row EditTexts until save copies them into the currencies
 * list by each row's tag index and writes the list back, so most actions call save before they
 * reload. The Update menu entry downloads daily euro reference rates on a background thread,
 * converts them to home-currency rates and posts the reload back to the UI thread.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.automobile.data.Formats;
import com.zenrolia.automobile.util.ForeignCurrency;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CurrencyActivity extends AppCompatActivity {
	/**
	 * Mirrors the preference list, and row tags are indexes into it, so it must match the rows
	 * currently shown.
	 */
	private List<ForeignCurrency> currencies = new ArrayList<>();

	private static final int INSERT_ID = Menu.FIRST;
	private static final int REFRESH_ID = Menu.FIRST + 1;
	private static final String SYMBOL = "SYMBOL";
	private static final String CODE = "CODE";
	private static final String RATE = "RATE";
	private static final String HOMECURRSYMBOL = "HOMECURRSYMBOL";

	/**
	 * Used only as the connect timeout of the download.
	 */
	private static final int HTTPTIMEOUT = 10000; // 10 seconds

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.currencies);
		final TextView homeCurrency = (TextView) findViewById(R.id.homeCurrency);
		homeCurrency.setText(Main.prefs.getDefaultCurrency().getCurrencyCode());
		homeCurrency.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every non-empty edit saves the typed rates, stores the text as the new default
				// currency and reloads the rows. An empty field is ignored, so clearing it before
				// typing a new code does not store an empty code.
				if (homeCurrency.getText().length() == 0)
					return;
				save();
				Main.prefs.setDefaultCurrency(homeCurrency.getText().toString());
				refresh();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows are built here rather than in onCreate, so they reflect preferences each time the
		// screen returns.
		refresh();
	}

	@Override
	protected void onPause() {
		// Rates typed since the last save are kept when the screen is left.
		save();
		super.onPause();
	}

	private void refresh() {
		Log.v("AutoMobil", "CurrencyActivity.Refresh");
		currencies.clear();

		// The old list is emptied, and the field then points at the list read from preferences,
		// which fillCurrencies renders.
		currencies = Main.prefs.getOtherCurrencies();
		fillCurrencies();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(Menu.NONE, INSERT_ID, Menu.NONE, R.string.Add);
		item.setShortcut('3', 'a');
		item.setIcon(android.R.drawable.ic_menu_add);
		item = menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, R.string.Update);
		item.setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case INSERT_ID:
				addCurrency();
				break;
			case REFRESH_ID:
				// Typed rates are stored first because the download reads the currency list from
				// preferences.
				save();
				// The download may not run on the UI thread: the screen is updated back on it.
				new Thread(new Runnable() {
					public void run() {
						updateExchangeRates();
					}
				}).start();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addCurrency() {
		save();
		// A fresh list from preferences is extended rather than the field, after save has written
		// the typed rates into preferences.
		List<ForeignCurrency> currencies = Main.prefs.getOtherCurrencies();
		ForeignCurrency currency = new ForeignCurrency();
		// A new entry starts as the home currency at rate 1.0, a one-to-one conversion the user
		// then edits.
		currency.code = Main.prefs.getDefaultCurrency().getCurrencyCode();
		currency.rate = 1.0f;
		currencies.add(currency);
		Main.prefs.setOtherCurrencies(currencies);
		refresh();
	}

	private void updateExchangeRates() {
		HttpURLConnection connection = null;
		try {
			// get XML
			URL url = new URL("http://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml");
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(HTTPTIMEOUT);
			InputStream inputStream = connection.getInputStream();

			// retrieve currency cube
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(inputStream);
			// Put all tags Cube with attr currency into map
			Map<String, Float> rates = new HashMap<String, Float>();
			// Every Cube element is scanned, and only those with a currency attribute are kept,
			// mapping each code to how many units of it equal one euro. A non-numeric rate makes
			// Float.valueOf throw, which the general catch reports.
			NodeList cubes = doc.getElementsByTagName("Cube");
			for (int i = 0; i < cubes.getLength(); i++) {
				Element e = (Element) cubes.item(i);
				if (!e.hasAttribute("currency"))
					continue;
				String code = e.getAttribute("currency");
				String rate = e.getAttribute("rate");
				rates.put(code, Float.valueOf(rate));
				Log.v("AutoMobile", "Rate " + code + " " + rate + " EUR");
			}

			// get exchange rate for home currency
			String homeCurrCode = Main.prefs.getDefaultCurrency().getCurrencyCode();
			float home;
			// The euro itself is not listed, so its rate is 1 when it is the home currency.
			if (homeCurrCode.equals("EUR"))
				home = 1.0f;
			else {
				// Without a rate for the home currency nothing can be converted, so the stored
				// rates are left unchanged.
				if (!rates.containsKey(homeCurrCode)) {
					showToast("Did not find home currency " + Main.prefs.getDefaultCurrency());
					return;
				}
				home = rates.get(homeCurrCode);
				if (home == 0) // avoid divide by zero, should not happen
					home = 1.0f;
			}
			Log.v("AutoMobil", "Home currency rate 1 EUR = " + home + " " + homeCurrCode);

			// calculate exchange rates for other currencies
			List<ForeignCurrency> currencies = Main.prefs.getOtherCurrencies();
			for (ForeignCurrency currency : currencies) {
				if (currency.code.equals("EUR")) {
					// When the foreign currency is the euro, one euro is worth the home rate
					// directly.
					currency.rate = home;
					Log.v("AutoMobil", "Rate 1 " + currency.code + " = " + currency.rate + " " + homeCurrCode);
					continue;
				}
				if (!rates.containsKey(currency.code)) {
					Log.v("AutoMobil", "No rate found for " + currency.code);
					continue;
				}
				float rate = rates.get(currency.code);
				if (rate != 0) // avoid divide by zero, should not happen
					currency.rate = home / rate;
				Log.v("AutoMobil", "Rate 1 " + currency.code + " = " + currency.rate + " " + homeCurrCode);
			}
			// store in preferences
			Main.prefs.setOtherCurrencies(currencies);
			// Preferences are updated on this thread, but the rows are rebuilt on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});

		} catch (MalformedURLException e) {
			Log.e("AutoMobile", "invalid url ", e);
		} catch (Exception e) {
			// Any failure in fetching or parsing is logged and shown as a toast, and the finally
			// block disconnects whenever a connection was opened.
			Log.v("AutoMobile", "Cannot update exchange rates", e);
			showToast("Cannot update currency exchange rates: " + e.getLocalizedMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Shows the text on the UI thread, from the thread that updates the rates. */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(CurrencyActivity.this, text, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * User has edited the currency
	 */
	private void updateCurrency(View row, int position, String code) {
		// An empty code is ignored while typing, so the stored entry keeps its last code.
		if (code.length() == 0)
			return;
		// position is the row tag read at the moment of the edit, so it matches the list as it was
		// filled.
		ForeignCurrency currency = currencies.get(position);
		currency.code = code;
		((TextView) row.findViewById(R.id.currencySymbol)).setText(currency.getSymbol());
		// The list's codes and in-memory rates are written here; rates typed in rows reach the
		// list only through save.
		Main.prefs.setOtherCurrencies(currencies);
	}

	private void deleteCurrency(final int position) {
		// The code is captured for the confirmation text, and only a positive button is set, so
		// dismissing the dialog changes nothing.
		final String code = currencies.get(position).code;
		AlertDialog.Builder a = new AlertDialog.Builder(this);
		a.setMessage(getString(R.string.ConfirmDeleteCurrency, code)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Typed rates are saved before the removal because save maps rows to list
				// positions by tag, and those positions shift once an entry is removed.
				save();
				currencies.remove(position);
				Main.prefs.setOtherCurrencies(currencies);
				refresh();
			}
		}).show();
	}

	private void fillCurrencies() {
		LinearLayout currencyl = (LinearLayout) findViewById(R.id.currencyList);
		currencyl.removeAllViews();

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < currencies.size(); i++) {
			// Each row is tagged with its list index, and the listeners below read the tag when
			// they fire rather than capturing i.
			final View row = vi.inflate(R.layout.currencyentry, null);
			row.setTag(i);
			final ForeignCurrency currency = currencies.get(i);
			EditText currencyCode = (EditText) row.findViewById(R.id.currencyCode);
			currencyCode.setText(currency.code);
			currencyCode.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateCurrency(row, (Integer) (row.getTag()), s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			((TextView) row.findViewById(R.id.currencySymbol)).setText(currency.getSymbol());
			((EditText) row.findViewById(R.id.exchangeRate)).setText(Formats.formatCurrencyExtraAccuracy(currency.rate));
			// Every row shows the home currency symbol as the target of its rate.
			Currency homecurrency = Main.prefs.getDefaultCurrency();
			((TextView) row.findViewById(R.id.homeCurrencySymbol)).setText(homecurrency.getSymbol());

			((ImageButton) row.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteCurrency((Integer) (row.getTag()));
				}
			});

			currencyl.addView(row);
		}

	}

	/**
	 * Stores the rates typed into the rows. Before the rows are filled (a restored home currency
	 * calls it ahead of onResume) there is nothing to store.
	 */
	private void save() {
		LinearLayout currencyl = (LinearLayout) findViewById(R.id.currencyList);
		if (currencyl.getChildCount() == 0)
			return;
		for (int i = 0; i < currencyl.getChildCount(); i++) {
			View row = currencyl.getChildAt(i);
			String rate = ((EditText) row.findViewById(R.id.exchangeRate)).getText().toString();
			// The tag maps each row back to its list entry, and the result of parseCurrency is
			// narrowed to float.
			currencies.get((Integer) row.getTag()).rate = (float) Formats.parseCurrency(rate);
		}
		// The whole list, including codes already edited in the rows, is written back.
		Main.prefs.setOtherCurrencies(currencies);
	}
}
