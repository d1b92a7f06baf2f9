package app.ui;

/**
 * The type that BaseHandler implements; it declares no members.
 */
public interface Handler {
}
