package com.zenrolia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Build;

public class UserData {

	/**
	 * Obtains the user name (only if SDK >= 5 / Android >= 2.0), without the part from '@' on
	 */
	public static String getAccountName(Activity act){
		String account;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5 ) // version >= 2.0
			account = AccountManagerOnly20.getNameFromAccountManager(act);
		else account = "";
		
		int index = account.indexOf('@');
		if(index>=0) account = account.substring(0, index);
		return account;
	}
	
	
	/**
	 * private static class only called if version>=2.0
	 * Avoids class verification errors
	 */
	private static class AccountManagerOnly20{
		private static String getNameFromAccountManager(Activity act){
		    AccountManager am = AccountManager.get(act);
		    Account[] acc = am.getAccountsByType("com.google");
		    if (acc.length==0)
		    	acc = am.getAccountsByType(null);
		    if (acc.length==0) return "";
		    return acc[0].name;			
		}
	}
}
