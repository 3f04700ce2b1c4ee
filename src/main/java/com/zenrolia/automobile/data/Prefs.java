/*
 * Wraps the app's default SharedPreferences as typed getters and setters for units, currencies,
 * chart and log settings, the car name and registration values. The constructor first seeds
 * locale-based defaults for any key not yet stored, so later reads of those keys see a unit or
 * currency rather than the code's fallback. Every setter commits at once. The public isElectric
 * flag is set by callers and overrides the stored refill unit. Extra currencies live under indexed
 * keys plus an "othercurrencies" flag that marks whether the user has ever saved a list.
 */
package com.zenrolia.automobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrolia.automobile.ChartActivity;
import com.zenrolia.automobile.LogActivity;
import com.zenrolia.automobile.util.ForeignCurrency;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class Prefs {
	
	public static final String L = "l";
	public static final String GAL = "gal";
	public static final String KM = "km";
	public static final String MI = "mi";
    public static final String KWH = "kWh";

	private static final String DISTANCEUNIT = "distanceunit";
	private static final String REFILLUNIT = "refillunit";
	private static final String CURRENCY = "currency";
	private static final String CURRENCYRATE = "currencyrate";
	private static final String FUELECONOMY = "fueleconomy";
	private static final String LOGITEM = "logitem";
	private static final String CHARTTYPE = "charttype";
	private static final String AUTOBACKUP = "autobackup";
    private static final String NUMKEYBOARD = "numkeyboard";
    private static final String REMEMBERFUELPRICE = "rememberfuelprice";

	private final Context ctx;
	/**
	 * When true, getRefillUnit returns KWH whatever REFILLUNIT holds; it is not persisted.
	 */
	public boolean isElectric;

	public Prefs(Context ctx) {
		this.ctx = ctx;
        // Runs on every construction, but only writes keys that are still missing, so user choices
        // are never overwritten.
        initDefaultPreferences();
	}
	
	public void setCar(String carName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("car", carName);
		editor.commit();
	}
	
	public String getCar() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("car", "New Car");
	}


	public boolean useFuelEconomy() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(FUELECONOMY, true);
	}
	
	public Currency getDefaultCurrency() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
		// Currency.getInstance throws IllegalArgumentException for a code that is not a valid ISO
		// 4217 code; that case falls through to USD below.
		return Currency.getInstance(settings.getString(CURRENCY, "USD"));
		} catch ( IllegalArgumentException ex) {
			Log.e("AutoMobile", "cannot retrieve default currency",ex);
		}
		return Currency.getInstance("USD");
	}

	public boolean doAutoBackup() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(AUTOBACKUP, true);	
	}

    public boolean rememberFuelPrice() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(REMEMBERFUELPRICE, true);
    }

    public boolean useNumKeyboard() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(NUMKEYBOARD, false);
    }

	public void setDefaultCurrency(String currency) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putString(CURRENCY, currency);
		e.commit();
	}

	public String getDistanceUnit() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns "" only if the key is missing; the constructor normally seeds KM or MI.
		return settings.getString(DISTANCEUNIT, "");
	}
	
	public void setDistanceUnit(String unit) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putString(DISTANCEUNIT, unit);
		e.commit();
	}
	
	public String getRefillUnit() {
		if ( isElectric ) return KWH;
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString(REFILLUNIT, "");
	}


	public void setLogItems(LogActivity.LogItemType[] actions) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		int i = 0;
		// Writes one key per slot, "logitem0", "logitem1" and so on, in array order, storing the
		// enum constant name.
		for ( LogActivity.LogItemType a : actions) {		
			e.putString(LOGITEM+i, a.name());
			i++;
		}
		e.commit();
	}
	
	/**
	 * Fills the caller's array in place: slots with a stored key are replaced, the rest keep their
	 * current value. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	public void getLogItems(LogActivity.LogItemType[] actions) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		for ( int i = 0; i < actions.length; i++) {
			if ( preferences.contains(LOGITEM+i)) {
				actions[i] = LogActivity.LogItemType.valueOf(preferences.getString(LOGITEM+i, ""));
			}
		}
	}
	
	public List<ForeignCurrency> getOtherCurrencies() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		List<ForeignCurrency> currencies = new ArrayList<>();
		int i = 0;
		// Reads consecutive indexes and stops at the first gap or after 100 entries; rates missing
		// for a present code default to 1.0.
		while ( i < 100 &&  settings.contains(CURRENCY+i)) {
			ForeignCurrency fcur = new ForeignCurrency();
			fcur.code = settings.getString(CURRENCY+i, "");
			fcur.rate = settings.getFloat(CURRENCYRATE+i, 1.0f);
			currencies.add(fcur);
			i++;
		}
		// Defaults are offered only while the list is empty and setOtherCurrencies has never run;
		// once a list (even an empty one) is saved, the flag suppresses them. The defaults are
		// returned but not written to storage.
		if (  currencies.size() == 0 && ! settings.getBoolean("othercurrencies", false)  ) {
			addDefaultOtherCurrencies(currencies, getDefaultCurrency().getCurrencyCode() );
		}
		return currencies;
	}

	/**
	 * add some default other currencies, if no other currencies have been specified yet
	 */
	private void addDefaultOtherCurrencies(List<ForeignCurrency> currencies, String currencyCode) {
		// The choice depends on the default currency code, for example EUR yields three entries
		// and USD two; any code without its own branch gets EUR and USD at rate 1.0.
		if ( currencyCode.equals("EUR")) {
			currencies.add(new ForeignCurrency("CHF", 1.147f));
			currencies.add(new ForeignCurrency("CZK", 24.49f));  
			currencies.add(new ForeignCurrency("PLN", 4.035f)); 
		}
		else if (currencyCode.equals("CHF")) {
			currencies.add(new ForeignCurrency("EUR", 0.871f));
		}
		else if (currencyCode.equals("GBP")) {
			currencies.add(new ForeignCurrency("EUR", 0.873f));
		}
		else if (currencyCode.equals("USD")) {
			currencies.add(new ForeignCurrency("CAD", 1.0426f));
			currencies.add(new ForeignCurrency("MXN", 0.0848f)); 	
		}
		else if (currencyCode.equals("CHF")) {
			currencies.add(new ForeignCurrency("EUR", 0.871f));
		}
		else {
			currencies.add(new ForeignCurrency("EUR", 1.0f));
			currencies.add(new ForeignCurrency("USD", 1.0f));
		}	
	}


	public void setOtherCurrencies(List<ForeignCurrency> currencies) {
		// The previous list is read first so that indexes beyond the new size can be removed. For
		// example, with 3 stored and 1 new entry, index 0 is overwritten and indexes 1 and 2 are
		// deleted, leaving no gap that getOtherCurrencies would read past.
		List<ForeignCurrency> oldCurrencies = getOtherCurrencies();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		int i = 0;
		while ( i < currencies.size()) {	
			e.putString(CURRENCY+i, currencies.get(i).code);
			e.putFloat(CURRENCYRATE+i, currencies.get(i).rate);
			i++;
		}
		while (i < oldCurrencies.size() ) {
			e.remove(CURRENCY+i);
			e.remove(CURRENCYRATE+i);
			i++;
		}
		// Marks that the user has saved a list, so an empty list no longer falls back to the
		// defaults.
		e.putBoolean("othercurrencies", true);
		e.commit();
	}
	
	public ChartActivity.ChartType getChartType(ChartActivity.ChartType defaultType) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		ChartActivity.ChartType type = defaultType;
		try {
			// A stored name that no longer matches a ChartType constant makes valueOf throw; the
			// catch keeps defaultType.
			type = ChartActivity.ChartType.valueOf(preferences.getString(CHARTTYPE, defaultType.name() ));
		} catch (IllegalArgumentException ex) {
			Log.v("AutoMobile", "Invalid chart type", ex);
		}
		return type;
	}

	public void setChartType(ChartActivity.ChartType type) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putString(CHARTTYPE, type.name());
		e.commit();		
	}

	private void initDefaultPreferences() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor e = settings.edit();
		Locale loc = Locale.getDefault();
		String currency;
		try {
			// Currency.getInstance(Locale) throws IllegalArgumentException when the locale's
			// country has no supported currency, for example a language-only locale; USD is used
			// then.
			currency = Currency.getInstance(loc).getCurrencyCode();
		}  catch ( IllegalArgumentException ex) {
			Log.e("AutoMobile", "cannot retrieve default currency",ex);
			currency = "USD";
		}
		boolean useMetric = true;
		String distanceUnit = KM;
		String refillUnit = L;
		// Metric is chosen for German, French or Italian language locales of any country and for
		// the exact UK locale; every other locale, including other English ones, gets miles and
		// gallons.
		if ( loc.getLanguage().equals(Locale.GERMAN.getLanguage()) ||
				loc.getLanguage().equals(Locale.FRENCH.getLanguage()) ||
				loc.getLanguage().equals(Locale.ITALIAN.getLanguage()) ||
				loc.equals(Locale.UK)) {
			// metric units
		} else {
			// imperial units
			useMetric = false;
			distanceUnit = MI;
			refillUnit = GAL;
		}
		if( ! settings.contains(FUELECONOMY)) {	
			// Fuel economy (distance per volume) is the default display for imperial locales,
			// consumption for metric ones.
			e.putBoolean(FUELECONOMY, !useMetric);
		}
		if( ! settings.contains(CURRENCY)) {	
			e.putString(CURRENCY, currency);
		}
		if ( ! settings.contains(DISTANCEUNIT)) {
			e.putString(DISTANCEUNIT, distanceUnit);
		}
		if( ! settings.contains(REFILLUNIT)) {	
			e.putString(REFILLUNIT, refillUnit);
		}
		if( ! settings.contains(REFILLUNIT)) {	
			e.putBoolean(AUTOBACKUP, true);
		}
		e.commit();
	}


	public static void setRegKey(Context ctx, String regkey) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putString("regkey", regkey);
		e.commit();
	}

	public static String getRegKey(Context ctx) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("regkey", "");
	}


	public static void setUserName(Context ctx, String username) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putString("username", username);
		e.commit();
	}

	public static String getUserName(Context ctx) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("username", "");
	}

	public static void setRegNag(Context ctx, int cnt) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = preferences.edit();
		e.putInt("regnag", cnt);
		e.commit();
	}


	public static int getRegNag(Context ctx) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns 0 until setRegNag has stored a count.
		return settings.getInt("regnag", 0);
	}
}
