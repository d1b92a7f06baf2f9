/*
 * Holds three public, non-final integers that are set when the class loads.
 */
package app.ui;

public abstract class ResourceIds {
    public static int firstId;
    public static int secondId;
    public static int thirdId;

    static {
        firstId = 2130968751;
        secondId = 2130968755;
        thirdId = 2130969179;
    }
}
