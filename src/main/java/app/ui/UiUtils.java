package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

/**
 * Icons in front of folder texts. The display style is the colour that storage and folder icons
 * are tinted with (the theme's secondary text colour); 0 leaves an icon in its own colours, as a
 * cloud's logo is shown.
 */
public final class UiUtils {
    public static final UiUtils INSTANCE = new UiUtils();

    private UiUtils() {
    }

    /** The colour for icons of the screen's context. */
    public int getDisplayStyle(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** Sets the icon in front of the text, tinted when tint is not 0; iconRes 0 removes it. */
    public static void setStartDrawable(TextView view, int iconRes, int tint) {
        Drawable icon = null;
        if (iconRes != 0) {
            icon = ContextCompat.getDrawable(view.getContext(), iconRes);
            if (icon != null && tint != 0) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(tint));
            }
        }
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view, icon, null, null, null);
    }
}
