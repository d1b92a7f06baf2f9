/*
 * Holds one public, non-final integer that is set when the class loads.
 */
package app.ui;

public abstract class StringResourceIds {
    public static int stringId;

    static {
        stringId = 2131951908;
    }
}
