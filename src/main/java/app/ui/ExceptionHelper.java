package app.ui;

public abstract class ExceptionHelper {
   /**
    * Static pass-through to Throwable.addSuppressed with the same arguments.
    */
   public static void addSuppressed(Throwable throwable, Throwable exception) {
      throwable.addSuppressed(exception);
   }
}
