package app.ui;

/**
 * Declares nothing, so concrete subclasses must implement every Handler method.
 * Implements Handler but adds no methods, so it stays abstract.
 */
public abstract class BaseHandler implements Handler {
}
