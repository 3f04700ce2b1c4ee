package com.zenrolia.automobile.util;

import android.util.Log;

import java.util.Currency;

public class ForeignCurrency {
	/** 3 character ISO 4217 code. */
	public String code;
	public float rate;

	public ForeignCurrency() {
	}

	public ForeignCurrency(String code, float rate) {
		this.code = code;
		this.rate = rate;
	}

	/** Returns the currency symbol, or the code if the currency symbol is not available. */
	public String getSymbol(){
		try {
			return Currency.getInstance(code).getSymbol();
		} catch (IllegalArgumentException e) {
			Log.v("AutoMobil","Unknown currency code "+code);
			return code;
		}
	}
}
