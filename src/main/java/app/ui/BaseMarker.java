/*
 * Empty abstract base class; it declares no members and cannot be instantiated.
 */
package app.ui;

public abstract class BaseMarker {
}
