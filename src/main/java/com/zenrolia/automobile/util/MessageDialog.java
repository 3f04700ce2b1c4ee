package com.zenrolia.automobile.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in a dialog with an OK button.
 */
public class MessageDialog {

    public static void show(Context ctx, int messageId) {
        show(ctx, ctx.getString(messageId));
    }

    public static void show(Context ctx, String message) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
