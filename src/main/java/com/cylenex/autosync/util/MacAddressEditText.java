/*
 * Formats a text field as a MAC address while the user types. Each edit is lowercased, stripped to
 * hex digits and regrouped with a colon after every pair, and the cursor moves by the change in
 * length. The last accepted text is kept so that a deleted colon can be told apart from a
 * reformat, and input longer than twelve hex digits is rolled back to it.
 */
package com.cylenex.autosync.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MacAddressEditText extends AppCompatEditText {
    /**
     * The last formatted text that was accepted; it is null until the first edit and is not
     * updated when input is rejected.
     */
    String lastText = null;

    public MacAddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFormattingWatcher();
    }

    private static String removeNonHexDigits(String input) {
        return input.replaceAll("[^A-Fa-f0-9]", "");
    }

    private static int countColons(String input) {
        return input.replaceAll("[^:]", "").length();
    }

    /**
     * A colon follows each pair, so "a1b2c" becomes "a1:b2:c" and "a1b2" keeps its trailing colon
     * as "a1:b2:"; the final colon is dropped only at twelve digits.
     */
    private static String insertColons(String hex) {
        StringBuilder formatted = new StringBuilder();
        int counter = 0;

        for (int i = 0; i < hex.length(); i++) {
            formatted.append(hex.charAt(i));
            counter++;

            if (counter == 2) {
                formatted.append(":");
                counter = 0;
            }
        }

        // Remove the last colon if we've reached a full MAC address length
        if (hex.length() == 12) {
            return formatted.substring(0, formatted.length() - 1);
        }

        return formatted.toString();
    }

    private String formatInput(String text, String withColons, int sel) {
        // Handle backspace when text before cursor is already a colon
        if (lastText != null && lastText.length() > 1) {
            int lastColons = countColons(lastText);
            int currColons = countColons(text);

            // Fewer colons than last time means a colon was deleted, and plain reformatting would
            // just put it back, so the character before the cursor is removed instead. For
            // example, deleting the last colon of "a1:b2:" leaves text "a1:b2" with the cursor at
            // 5, the cut gives "a1:b:", and that reformats to "a1:b".
            if (currColons < lastColons) {
                // If cursor isn't at beginning, delete char before cursor, otherwise do nothing.
                String beforeCursor = (sel > 0) ? withColons.substring(0, sel - 1) : "";
                // Append remaining text after cursor
                beforeCursor += withColons.substring(sel);
                // Remove all colons and reinsert to fix adjacent colons
                return insertColons(removeNonHexDigits(beforeCursor));
            }
        }
        return withColons;
    }

    private void addFormattingWatcher() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = getText().toString().toLowerCase();

                String hex = removeNonHexDigits(text);
                String formatted = insertColons(hex);

                int sel = getSelectionStart();
                String newText = formatInput(text, formatted, sel);

                // Typing "a1" with the cursor at 2 becomes "a1:" with a delta of 1, which puts the
                // cursor at 3.
                int delta = newText.length() - text.length();
                applyFormattedText(hex, newText, sel, delta);
            }

            private void applyFormattedText(String cleanHex, String newText, int sel, int delta) {
                // The listener is detached while the text is replaced, because setText would
                // otherwise call onTextChanged again and reformat recursively.
                MacAddressEditText.this.removeTextChangedListener(this);

                // Thirteen or more hex digits are refused, and the previous accepted text comes
                // back with the cursor at its end.
                if (cleanHex.length() <= 12) {
                    MacAddressEditText.this.setText(newText);
                    MacAddressEditText.this.setSelection(sel + delta);
                    MacAddressEditText.this.lastText = newText;
                } else {
                    // Cannot enter anything more
                    String previous = MacAddressEditText.this.lastText != null ? MacAddressEditText.this.lastText : "";
                    MacAddressEditText.this.setText(previous);
                    MacAddressEditText.this.setSelection(previous.length());
                }

                MacAddressEditText.this.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
    }
}
