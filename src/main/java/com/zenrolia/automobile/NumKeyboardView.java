/*
 * On-screen numeric keypad that edits whichever EditText was last passed to setEditText, and each
 * key handler does nothing until one is set. Digit and decimal-separator keys replace the current
 * selection with the key's label, Del removes the selection or the character before the cursor,
 * Minus toggles a leading '-', and Done moves focus to the next view below. The constructor
 * inflates the keypad layout, styles each button and wires these handlers.
 */
package com.zenrolia.automobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

public class NumKeyboardView extends LinearLayout {
    private EditText edit;

    /**
     * For a cursor at 1 in "123", pressing 5 gives "1523" with the cursor at 2, just after the
     * inserted text.
     */
    final OnClickListener onNumButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (edit == null)
                return;
            int start = edit.getSelectionStart();
            int end = edit.getSelectionEnd();
            String text = ((Button) v).getText().toString();
            edit.getText().replace(start, end, text);
            edit.setSelection(start + text.length());
        }

    };

    /**
     * Toggles the sign: "12" becomes "-12" and "-12" becomes "12"; the rest of the text is left as
     * it is.
     */
    final OnClickListener onMinusButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (edit == null)
                return;
            Editable editable = edit.getText();
            String before = editable.toString();
            if (before.startsWith("-"))
                editable.replace(0, 1, "");
            else
                editable.insert(0, "-");

        }
    };

    final OnClickListener onDoneButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (edit == null)
                return;
            // Done hands focus to the next focusable view below the edited field, if there is one.
            View nextview = edit.focusSearch(View.FOCUS_DOWN);
            if (nextview != null)
                nextview.requestFocus();
        }
    };

    final OnClickListener onDelButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (edit == null)
                return;
            // delete character before cursor | selection
            int start = edit.getSelectionStart();
            int end = edit.getSelectionEnd();
            // With a selection the whole selection is removed; otherwise the one character before
            // the cursor goes, and at position 0 nothing happens.
            if (end != start) // text selected? remove it
                edit.getText().replace(start, end, "");
            else if (start > 0)
                edit.getText().replace(start - 1, start, "");
        }
    };

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.numkeyboard, this);
        // Dark gray at alpha 128 of 255, about half transparent, as the keypad background.
        int col = Color.argb(128, Color.red(Color.DKGRAY), Color.green(Color.DKGRAY), Color.blue(Color.DKGRAY));
        findViewById(R.id.NumKeyboardFrame).setBackgroundColor(col);
        // Digit buttons are found by reflection through getButtonID, as ids Button00 to Button09.
        for (int i = 0; i < 10; ++i) {
            int ID = getButtonID(i);
            adjustButton(ID);
            ((Button) findViewById(ID))
                    .setOnClickListener(onNumButtonClickListener);
        }

        adjustButton(R.id.ButtonDot);
        Button buttondot = (Button) findViewById(R.id.ButtonDot);
        // The dot key shows the default locale's decimal separator, such as a comma in locales
        // that use one.
        buttondot.setText(String.valueOf(new DecimalFormat()
                .getDecimalFormatSymbols().getDecimalSeparator()));
        buttondot.setOnClickListener(onNumButtonClickListener);
        adjustButton(R.id.ButtonDel);
        ((Button) findViewById(R.id.ButtonDel))
                .setOnClickListener(onDelButtonClickListener);
        adjustButton(R.id.ButtonMinus);
        ((Button) findViewById(R.id.ButtonMinus))
                .setOnClickListener(onMinusButtonClickListener);
        adjustButton(R.id.ButtonDone);
        ((Button) findViewById(R.id.ButtonDone))
                .setOnClickListener(onDoneButtonClickListener);
    }

    /**
     * Minus is hidden with GONE rather than INVISIBLE, so it gives up its space in the layout.
     */
    public void setEditText(EditText edit, boolean minusEnabled) {
        this.edit = edit;
        if (minusEnabled) {
            findViewById(R.id.ButtonMinus).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.ButtonMinus).setVisibility(View.GONE);
    }

    private void adjustButton(int id) {
        Button button = (Button) findViewById(id);
        // A button missing from the layout is skipped rather than failing.
        if (button == null)
            return;
        // MULTIPLY darkens the button's own background toward dark gray while keeping its shape,
        // and white text stays readable on it.
        button.getBackground().setColorFilter(Color.DKGRAY,
                PorterDuff.Mode.MULTIPLY);
        button.setTextColor(Color.WHITE);
    }

    /**
     * Looks up the generated R.id field named "Button0" plus the digit, e.g. Button07 for 7; any
     * failure is rethrown unchecked, so a missing id fails at construction.
     */
    private int getButtonID(int i) {
        try {
            Class<?> res = R.id.class;
            Field field = res.getField("Button0" + i);
            return field.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("Internal error", e);
        }
    }

}
