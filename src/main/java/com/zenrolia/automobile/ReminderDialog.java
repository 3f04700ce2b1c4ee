/*
 * Builds the alert shown for a due reminder, with the car name and the reminder text, and applies
 * the user's answer. Confirming moves a repeating reminder on with advance and saves it, or
 * deletes a one-off reminder. Remind-again reports the reminder to Main as dismissed. Both answers
 * then ask Main to check reminders again.
 */
package com.zenrolia.automobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.automobile.data.AMReminder;
import com.zenrolia.automobile.data.AutoMobilDB;

public class ReminderDialog extends AlertDialog.Builder
{
    public ReminderDialog(final Main main, final String remindercar, final AMReminder reminder)
    {
        super(main);

        LayoutInflater inflater = main.getLayoutInflater();
        // The view is inflated without a parent, then handed to the builder as its content view.
        View view = inflater.inflate(R.layout.reminderdialog, null);
        TextView carNameView = (TextView) view.findViewById(R.id.carName);
        carNameView.setText(remindercar);
        TextView reminderView = (TextView) view.findViewById(R.id.TextReminder);
        reminderView.setText(reminder.toString());
        setView(view);

        // Add the buttons
        setPositiveButton(R.string.ConfirmReminder, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // A separate database connection is opened on the car name passed in, and it is
                // closed before Main checks reminders again.
                AutoMobilDB db = new AutoMobilDB(main);
                db.open(remindercar);
                Log.v("AutoMobile.Reminder", "Reminder " + reminder + " confirmed");
                if (reminder.isRepeat())
                {
                    reminder.advance(db);
                    db.updateReminder(reminder);
                }
                else
                    db.deleteReminder(reminder.id);
                db.close();
                main.checkReminders();
            }
        });
        setNegativeButton(R.string.RemindAgain, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                main.reminderDismissed(reminder);
                main.checkReminders();
            }
        });

    }
}
