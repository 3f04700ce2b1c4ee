/*
 * Replaces a period with a comma right after the user types it: onTextChanged remembers where a
 * single inserted character was '.', and afterTextChanged swaps that position to ','.
 */
package com.zenrolia.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Change a single typed "." to ",", e.g. when input is like "3.2".
 */
public class PeriodCommaReplaceWatcher implements TextWatcher {
	private int replacePeriodIndex=-1;
	@Override
	public void afterTextChanged(Editable s) {
		// Length and character are checked again because the text may have changed after the index
		// was recorded; the replace fires the callbacks again with ',' so the index resets to -1.
		if (replacePeriodIndex>=0 && s.length()>replacePeriodIndex && s.charAt(replacePeriodIndex)=='.'){
			s.replace(replacePeriodIndex, replacePeriodIndex+1, ",");					
		}		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (count==1 && s.charAt(start)=='.'){
			replacePeriodIndex = start;
		}
		else{
			replacePeriodIndex=-1;
		}
	}

}
