/*
 * Inflates the message_dialog layout once in the constructor and keeps its message view and two
 * buttons. The setters then fill these from string resources and attach click listeners, so they
 * can be called in any order after construction.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.megasync.R;

/**
 * A message with a positive and a negative button; the buttons' handlers decide whether the
 * dialog closes.
 */
public final class MessageDialog extends Dialog {
    private final TextView message;
    private final Button positiveButton;
    private final Button negativeButton;

    public MessageDialog(Activity activity) {
        super(activity);
        // setContentView must come before the findViewById calls below, or they would find no
        // views.
        setContentView(R.layout.message_dialog);
        message = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive_button);
        negativeButton = findViewById(R.id.negative_button);
    }

    public void setMessage(int textRes) {
        message.setText(textRes);
    }

    /**
     * A second call replaces both the text and the earlier listener.
     */
    public void setPositiveButton(int textRes, View.OnClickListener listener) {
        positiveButton.setText(textRes);
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(int textRes, View.OnClickListener listener) {
        negativeButton.setText(textRes);
        negativeButton.setOnClickListener(listener);
    }
}
