package com.zenrolia.automobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.automobile.data.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

public class AboutRegisterTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersionMailsSupportAndSendsTheLog() throws Exception {
        storeGolf();
        Log.i("AutoMobile.Test", "a line for the log");
        Main main = startMain().get();
        click(main.findViewById(R.id.buttonAbout));
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("AutoMobile 2.1", text(about, R.id.versioninfo));
        assertEquals(View.GONE, about.findViewById(R.id.RegisteredTo).getVisibility());

        TextView support = (TextView) about.findViewById(R.id.supportView);
        ((Spannable) support.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(support);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:support@vendor.example?subject=AutoMobile 2.1 Android"));

        Toolbar toolbar = (Toolbar) about.findViewById(R.id.aboutToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.sendLog, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenrolia.automobile.provider", log.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(log)) {
            String text = new Scanner(in).useDelimiter("\\A").next();
            assertTrue(text.startsWith("AutoMobile 2.1 Android"));
            assertTrue(text.contains("a line for the log"));
        }
    }

    @Test
    public void registrationRefusesATypedKeyAndKeepsTheUser() {
        storeGolf();
        AboutActivity about = clickAndOpen(startMain().get(), R.id.buttonRegister, AboutActivity.class);
        assertEquals("AutoMobile 2.1", text(about.getWindow().getDecorView(), R.id.versioninfo));
        assertEquals(context.getString(R.string.NotRegistered), text(about.getWindow().getDecorView(), R.id.RegisteredTo));
        RegisterActivity register = clickAndOpen(about, R.id.RegisteredTo, RegisterActivity.class);
        type(register, R.id.user, "alice");
        type(register, R.id.key, "1234567");
        click(register.findViewById(R.id.okButton));
        assertEquals(context.getString(R.string.registerWrong, "1234567", "alice"), latestMessage());
        assertEquals("alice", Prefs.getUserName(context));
        assertEquals("", Prefs.getRegKey(context));
    }
}
