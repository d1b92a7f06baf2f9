package app.ui;

/**
 * Declares nothing, so concrete subclasses must implement every Handler method.
 */
public abstract class BaseHandler implements Handler {
}
