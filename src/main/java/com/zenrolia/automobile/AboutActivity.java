/*
 * Shows the about screen. On creation it shows the app name and installed version. On every resume
 * it shows a registration line that is either hidden, shows the account or user name, or becomes
 * an underlined link to the registration screen.
 */
package com.zenrolia.automobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.automobile.data.Prefs;
import com.zenrolia.util.Register;

public class AboutActivity extends Activity {
	private static final String TAG="AutoMobil.AboutActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.AboutAutoMobile);
		TextView versionView = (TextView)findViewById(R.id.versioninfo);
		try {
			PackageManager manager = getPackageManager();
			// Looks up this app's own package info. If the lookup throws, only a log line is
			// written and the version view keeps the text from the layout.
			PackageInfo info = manager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA);
			versionView.setText(getString(R.string.app_name)+" "+info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "ERROR", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TextView registeredView = (TextView)findViewById(R.id.RegisteredTo);
		// This is checked on every resume rather than once in onCreate, so coming back from
		// RegisterActivity refreshes the line.
		if(Register.isPreActivated() || Main.BETA){
			registeredView.setVisibility(View.GONE);
		}
		else {
			if(Register.isRegistered(this)) {
				String accountName=Register.getAccountName(this);
				// An empty account name falls back to the user name stored in Prefs, so an account
				// name of length 0 shows the Prefs user name instead.
				registeredView.setText(getString(R.string.RegisteredTo, accountName.length()!=0 ? accountName : Prefs.getUserName(this)));
			}
			else {
				registeredView.setText(R.string.NotRegistered);
				// Underlines the whole not-registered text, from index 0 to its length, so it
				// reads as a link; the click listener below opens RegisterActivity.
				SpannableString content = new SpannableString(registeredView.getText());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				registeredView.setText(content);
				registeredView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(AboutActivity.this, RegisterActivity.class));
					}
				});
			}
		}
	}
}
