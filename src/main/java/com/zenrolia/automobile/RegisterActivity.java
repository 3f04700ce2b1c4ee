/*
 * Lets the user enter a registration key. The user field is prefilled from the device account
 * name, or from the stored user name when there is no account name. The OK button checks the key
 * with Register.isKeyValid and stores it, closing the screen only when it passes.
 */
package com.zenrolia.automobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrolia.automobile.data.Prefs;
import com.zenrolia.automobile.util.MessageDialog;
import com.zenrolia.util.Register;

public class RegisterActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        final TextView user = (TextView) this.findViewById(R.id.user);
        user.setText(Register.getAccountName(this));
        // A non-empty account name is shown read-only, since a field with a null key listener
        // ignores typing.
        if (user.getText().length() != 0)
            user.setKeyListener(null);
        else
            user.setText(Prefs.getUserName(this));
        final TextView keyField = (TextView) this.findViewById(R.id.key);
        // When a user name is already filled in, focus goes straight to the key field.
        if (user.getText().length() != 0)
            keyField.requestFocus();
        Button okButton = (Button) this.findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String key = keyField.getText().toString();
                // The name is saved before the key check, so a typed name is kept even if the key
                // is rejected.
                if (Register.getAccountName(RegisterActivity.this).length() == 0)
                { // now we can save the user name
                    Prefs.setUserName(RegisterActivity.this, user.getText().toString());
                }
                if (Register.isKeyValid(key, RegisterActivity.this))
                {
                    Prefs.setRegKey(RegisterActivity.this, key);
                    MessageDialog.show(RegisterActivity.this, R.string.registerThanks);
                    finish();
                }
                else
                    MessageDialog.show(RegisterActivity.this,
                            getString(R.string.registerWrong, key, user.getText()));
            }
        });
    }
}
