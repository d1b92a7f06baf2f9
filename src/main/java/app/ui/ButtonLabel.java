package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The word beside a button that shows only a placeholder shape (android:labelFor names the
 * button, a sibling). It shows while the button does, so a floating button that hides takes its
 * word along.
 */
public class ButtonLabel extends AppCompatTextView implements ViewTreeObserver.OnPreDrawListener {
    public ButtonLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
        onPreDraw();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        View button = ((View) getParent()).findViewById(getLabelFor());
        int visibility = button != null && button.getVisibility() == VISIBLE ? VISIBLE : GONE;
        if (getVisibility() == visibility) {
            return true;
        }
        // The frame is drawn again once the label has its new place.
        setVisibility(visibility);
        return false;
    }
}
