package app.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Fills the {key} placeholders of a text: {@code MessageBuilder.forResource(ctx, res).put("cloud_name",
 * name).build()}. Keys are lower case letters and underscores. A key with no placeholder in the
 * text is ignored; styling of a string resource is kept.
 */
public final class MessageBuilder {
    private final SpannableStringBuilder text;

    private MessageBuilder(CharSequence template) {
        this.text = new SpannableStringBuilder(template);
    }

    public static MessageBuilder forResource(Context context, int resId) {
        return new MessageBuilder(context.getText(resId));
    }

    public static MessageBuilder forString(CharSequence template) {
        return new MessageBuilder(template);
    }

    /** Replaces every {key} with the value; null puts an empty text. */
    public MessageBuilder put(String key, CharSequence value) {
        String placeholder = "{" + key + "}";
        CharSequence replacement = value == null ? "" : value;
        int at = text.toString().indexOf(placeholder);
        while (at >= 0) {
            text.replace(at, at + placeholder.length(), replacement);
            at = text.toString().indexOf(placeholder, at + replacement.length());
        }
        return this;
    }

    public CharSequence build() {
        return text;
    }
}
