/*
 * Decides whether the app counts as registered and, if it is not, may show a reminder dialog.
 * isKeyValid hashes the account or stored user name together with program and version, and
 * compares that hash with the numeric key after decrypt unscrambles it. The public showNag skips
 * beta builds and valid keys, then starts a Google Play license check. On NOT_LICENSED, its
 * callback posts a message to a Handler, which calls the private showNag; that method counts calls
 * in Prefs and shows the dialog on a schedule.
 */
package com.zenrolia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenrolia.automobile.Main;
import com.zenrolia.automobile.R;
import com.zenrolia.automobile.RegisterActivity;
import com.zenrolia.automobile.data.Prefs;

/**
 * Check whether application is registered. If not, nag the user from time to time by showing a dialog.
 *
 */
public class Register {
	private static boolean isGoogleLicenseChecked;
	/**
	 * Set to true once the license check reports access allowed; nothing here resets it.
	 */
	public static boolean noNag;
	public static final String googleStoreURL="market://details?id=com.zenrolia.automobile";
	public static final boolean isForGoogleStore = false;
	
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};	
	
	public static final String program="AutoMobile Android";
	public static final String version="1";
    
		
	/**
	 * Create Object for license checking at Google
	 * @param ctx
	 * @return
	 */
	public static LicenseChecker createLicenseChecker(Context ctx) {
		// The device ID, together with SALT and the package name, keys the AES protection that
		// ServerManagedPolicy applies to its cached license data.
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
        return new LicenseChecker(
                ctx, new ServerManagedPolicy(ctx,
                    new AESObfuscator(SALT, Register.class.getPackage().getName(), deviceId)),
                    BASE64_PUBLIC_KEY);  // Your public licensing key
	}
	
	private static void checkGoogleLicense(final Activity act, LicenseChecker checker) {
		// A Handler created with no Looper argument binds to the calling thread's looper, so the
		// callback's message is handled on this thread; the caller therefore needs a looper, such
		// as the UI thread.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1==1){
					showNag(act);
				}
				super.handleMessage(msg);
			}			
		};
		checker.checkAccess(new MyLicenseCheckerCallback(act, handler));
		// checkAccess answers asynchronously, so this flag marks that a check was started, not
		// that it finished.
		isGoogleLicenseChecked=true;
	}

	public static class MyLicenseCheckerCallback implements LicenseCheckerCallback{
		private final Activity act;
		private final Handler uihandler;
		public MyLicenseCheckerCallback(Activity a, Handler h){
			act=a;
			uihandler=h;
		}

		@Override
		public void allow(int arg0) {
			if (act.isFinishing()) return; // Don't update UI if Activity is finishing.
			Log.v(getClass().getSimpleName(),"License OK");
			noNag=true;
		}

		@Override
		public void applicationError(int arg0) {
			Log.e(getClass().getSimpleName(),"License check application error "+arg0);
		}

		@Override
		public void dontAllow(int arg0) {
			if (act.isFinishing()) return; // Don't update UI if Activity is finishing.
			Log.v(getClass().getSimpleName(),"No valid license found");
			// Only a definite NOT_LICENSED answer leads to the dialog; other codes such as RETRY
			// are just logged.
			if (arg0 == Policy.NOT_LICENSED) {
				Message msg = Message.obtain();
				// Matches the msg.arg1==1 test in handleMessage above.
				msg.arg1 = 1; // showDialog
				uihandler.sendMessage(msg);

			}			
		}		
	}

	public static String getAccountName(Activity act){
		try{
			// In order to avoid class loading errors, the AccountManager call is in another class and called via reflection 		
			Class clazz = Class.forName("com.zenrolia.util.UserData");
			// The target is a static method, so the receiver is null; a missing class or any
			// failure inside it falls through to "".
			return (String) clazz.getMethod("getAccountName", new Class[]{Activity.class}).invoke(null,act);
		}catch(Exception e){
			return ""; // for Android < 2.0 or if something was wrong, just give up
		}
	}

	public static String getDeviceName(Activity act){
		Settings.System.getString(act.getContentResolver(), "android.os.Build.DEVICE");
		return android.os.Build.MODEL;
	}

	public static boolean isRegistered(Activity activity) {
		return (isKeyValid(Prefs.getRegKey(activity),activity));
	}
	
	public static void showNag(Activity activity, LicenseChecker checker){
		if (Main.BETA) return;
		if (isKeyValid(Prefs.getRegKey(activity),activity)) return;
		if(checker!=null){
			checkGoogleLicense(activity, checker); // may eventually set noNag
		}
	}

	  private static void showNag(Activity activity){
		  // The counter is saved on every call before the schedule test, so calls that show
		  // nothing still move the schedule forward.
		  int count = Prefs.getRegNag(activity)+1;
		  Prefs.setRegNag(activity,count);
		  
		  // every 5th time below 20, every 3rd time below 50, always from 50 on
		  boolean nag = count<20 ? count%5==0 :
                (count>=50 || count%3==0);
		  if(!nag) return; 
		  new AlertDialog.Builder(activity)
		  .setMessage(R.string.regnag)
		  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
          })
		  .show();
		  
		  
		  // Beyond 150, every call reaches this point, so the registration screen also opens each
		  // time.
		  if(count>150) activity.startActivity(new Intent(activity,RegisterActivity.class));
	  }

	/**
	 * Check based on Google account or user name
	 * @param enteredKey
	 * @param act
	 * @return
	 */
	public static boolean isKeyValid(String enteredKey, Activity act){
		if (isPreActivated()) return true;
		if (Main.BETA) return true; // Beta version does not check registration key
		// A missing or empty key is rejected before the account lookup.
		if (enteredKey==null || enteredKey.length()==0) return false;
		long key;
		String username = getAccountName(act);
        Long l;
        // UserData returns "" when no account exists or reflection fails, so the name saved in
        // Prefs is used instead.
        if(username.length()==0) 
        	username = Prefs.getUserName(act); // If AccountManager could not be accessed 
        
        try {
	        // A key with non-digit characters or a value outside the long range throws here and is
	        // rejected.
	        l = Long.parseLong(enteredKey);
        }catch(NumberFormatException e){
        	Log.e("Register","Invalid key: "+enteredKey);
        	return false;
        }
        key = Long.valueOf(l.longValue()).longValue();

        boolean registered = isRegistered(username,program,version,key);        
        if(!registered){
        	// try with the username followed by @gmail.com
        	registered = isRegistered(username+"@gmail.com",program,version,key);
        }
        return registered;
	}

    private static boolean isRegistered(String username, String program, String version, long key) {
    	// For example, "john.doe" + "AutoMobile Android" + "1" becomes "JOHNDOEAUTOMOBILEANDROID1"
    	// before hashing.
    	long crc = crc(compactstr(username+program+version));
    	return (crc==decrypt(key,version));
    }    

    private static String compactstr(String src) {
    	StringBuffer buf = new StringBuffer();
    	for(int i=0;i<src.length() ; i++){
    		char c = src.charAt(i);
    		if (c>='a' && c<='z') c=Character.toUpperCase(c);
    		// Lowercase letters are upper-cased, and anything that is not an ASCII letter or digit
    		// is dropped, so spacing, punctuation and case do not affect the hash.
    		if ( (c>='0' && c<='9') || (c>='A' && c<='Z')) buf.append(c);
    	}
        return buf.toString();
    }     
  
    private static long decrypt(long key, String version) {
        long rand = crc(version);
        // Rotates the key one bit within 32 bits and XORs it with a value derived from the
        // version, so the result can be compared directly with the name hash.
        return shift(key) ^ RNG(rand);       
    }
    
    private static long crc(String s) {
        long crc = 0;
        byte buf[] = s.getBytes();
        for(int i=0 ; i<buf.length ; i++) {
            int j = abs(buf[i]);
            // Each byte is mixed with a value depending on both the byte and its position, so
            // reordered characters give a different hash.
            crc = (shift(crc) ^ j ^ RNG(j+i));
        }
        return crc;
    }
    
    private static long RNG(long a) {
        // Three rounds of the same linear congruential step; for non-negative input the result
        // lies in 0..259199.
        a = (a * 7141 + 54773) % 259200; 
        a = (a * 7141 + 54773) % 259200; 
        a = (a * 7141 + 54773) % 259200; 
        return a;
    }

    private static int abs(byte b) {
        // Maps negative bytes onto non-negative values, e.g. -1 becomes 0 and -128 becomes 127.
        if (b<0) return ~b;
        return b;
    }

    private static long shift(long x) {
        // Rotates the low 32 bits left by one, e.g. 0x80000000 becomes 1; the mask keeps the
        // result within 32 bits.
        return ((x << 1) | (x >> 31)) & 0x00000000FFFFFFFFL;
    }

	public static boolean isPreActivated(){
		// Returning false means isKeyValid always goes on to the beta and key checks.
		return false;
	}

}
