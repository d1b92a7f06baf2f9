package app.ui;

public abstract class ExceptionHelper extends ExceptionHelperBase {
   /**
    * Static pass-through to ExceptionHelperBase.addSuppressed with the same arguments.
    */
   public static void addSuppressed(Throwable throwable, Throwable exception) {
      ExceptionHelperBase.addSuppressed(throwable, exception);
   }
}
