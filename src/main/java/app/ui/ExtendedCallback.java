/*
 * Subinterface of Callback that adds no methods of its own.
 */
package app.ui;

public interface ExtendedCallback extends Callback {
}
