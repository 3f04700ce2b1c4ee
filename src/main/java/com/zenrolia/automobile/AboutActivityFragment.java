/*
 * Shows the about dialog as a fragment with no window title. It has a toolbar whose menu can send
 * the device log, a version line that gets a Beta suffix in beta builds, a support line that opens
 * a mail draft, and a rating view that is kept hidden. appVersion builds the name-and-version
 * text, which is used both in the mail subject and in the first line of the log file. sendLogs
 * dumps the log into a temporary file in the external cache and offers it through a share chooser.
 * The registration line is hidden on every resume.
 */
package com.zenrolia.automobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows information about AutoMobile.
 */
public class AboutActivityFragment extends DialogFragment {


    public AboutActivityFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, so it is
        // requested here, before the dialog is returned and filled.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_about, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.aboutToolbar);
        toolbar.setTitle(R.string.AboutAutoMobile);
        // The listener is attached before the menu is inflated. Every item returns true, but only
        // sendLog does anything.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==R.id.sendLog){
                    sendLogs();
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.about);

        TextView versionView = (TextView)view.findViewById(R.id.versioninfo);
        try {
            PackageManager manager = getActivity().getPackageManager();
            // Uses the runtime package name. If the lookup fails, only a log line is written and
            // the view keeps its layout text.
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            final String version= info.versionName;
            if(Main.BETA) {
                versionView.setText(getString(R.string.app_name)+" "+version+" Beta");
            }
            else {
                versionView.setText(getString(R.string.app_name)+" "+version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "ERROR", e);
        }


        final TextView supportView = (TextView)view.findViewById(R.id.supportView);
        supportView.setMovementMethod(LinkMovementMethod.getInstance());
        ClickableSpan email = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The mail subject is built from appVersion, the OS release and the device model
                // in parentheses, and the whole string is parsed as a mailto URI.
                String uriString="mailto:support@vendor.example?subject="+appVersion(getActivity())+" Android "+ Build.VERSION.RELEASE+" ("+ Build.MODEL+")";

                Log.v(getClass().getSimpleName(),"clicked link "+uriString);
                widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
            }
        };
        SpannableString address = new SpannableString(supportView.getText());
        // The click span covers the whole text, so a tap anywhere on it opens the mail draft. The
        // LinkMovementMethod set above is what lets the span receive taps.
        address.setSpan(email, 0, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        supportView.setText(address);

        WebView rateView=(WebView)view.findViewById(R.id.rateView);
        rateView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Returns the app name, a space and the version name. If the package lookup throws, it returns
     * a fixed fallback string instead.
     */
    public static String appVersion(Context context) {
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final String version= info.versionName;
            return context.getString(R.string.app_name)+" "+version;
        }catch (PackageManager.NameNotFoundException e) {
            Log.e("About", "ERROR", e);
        }
        return "GroupBalance";
    }

    private void sendLogs() {
        try {
            // With -d, logcat dumps the current log buffer and exits, so the read loop ends at end
            // of stream. readLine strips line endings, so each line gets a newline added back.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log=new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
            bufferedReader.close();
            process.destroy();

            // createTempFile picks a new unique name on each call, with prefix log and suffix
            // .txt, in the external cache directory. The version line is written before the log
            // text.
            File f=File.createTempFile("log", ".txt", getContext().getExternalCacheDir());
            FileWriter out=new FileWriter(f);
            String versionInfo=appVersion(getContext())+" Android "+ Build.VERSION.RELEASE+" ("+ Build.MODEL+")";
            try {
                out.write(versionInfo+"\n");
                out.write(log.toString());
            } finally {
                out.close();
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs.txt");
            Uri uri;
            // From Android N, plain file URIs cannot be handed to other apps. So a FileProvider
            // content URI is used, with the package name plus .provider as the authority, and read
            // permission is granted. Older versions pass the plain file URI.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                uri= FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",f);
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else{
                uri=Uri.fromFile(f);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // Any IOException from running logcat, reading its output or writing the file is only
            // logged, and in that case no chooser is shown.
            startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.SendLogs)),1);

        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Cannot send logs", e);
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // getView is not null here because onCreateView returns the inflated layout. In this
        // fragment the registration line is always hidden.
        TextView registeredView = (TextView)getView().findViewById(R.id.RegisteredTo);
        registeredView.setVisibility(View.GONE);
    }
}
