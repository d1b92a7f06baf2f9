// Stand-in for the cloud service SDK (not available here): the error the SDK's calls fail with.
package nz.pribenia.sdk;

/**
 * A failed SDK call: a code saying what went wrong and the service's message.
 */
public class MegaException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Unknown user, wrong password or wrong second-factor code. */
    public static final int WRONG_CREDENTIALS = 1;
    /** The user's account asks for a second-factor code, which was not given. */
    public static final int SECOND_FACTOR_REQUIRED = 2;
    /** No user is signed in, or the session has ended. */
    public static final int NOT_SIGNED_IN = 3;
    public static final int NOT_FOUND = 4;
    public static final int ALREADY_EXISTS = 5;
    public static final int OVER_QUOTA = 6;
    /** An upload did not receive the number of bytes it was told. */
    public static final int INCOMPLETE = 7;
    /** A name or node the call cannot take. */
    public static final int BAD_ARGUMENT = 8;
    /** The store could not be read or written. */
    public static final int STORE_FAILURE = 9;

    private final int code;

    public MegaException(int code, String message) {
        super(message);
        this.code = code;
    }

    public MegaException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
