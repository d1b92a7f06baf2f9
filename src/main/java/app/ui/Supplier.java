/*
 * Declares one method that returns an untyped Object, which callers must cast.
 */
package app.ui;

public interface Supplier {
    Object get();
}
