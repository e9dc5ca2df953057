package shz;

/**
 * Unchecked wrapper of any failure, keeping the cause's message.
 */
public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public static PRException of(Throwable t) {
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }
}
