package app.ui;

/**
 * Implements Handler but adds no methods, so it stays abstract.
 */
public abstract class BaseHandler implements Handler {
}
