// Stand-in for the platform's unchecked exception: an error code whose message is formatted with
// the given arguments.
package kd.bos.exception;

/**
 * Formats the code's message with the arguments, else with the cause's message if it holds %s.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args, cause), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    private static String format(ErrorCode errorCode, Object[] args, Throwable cause) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message != null && args != null && args.length > 0) {
            return String.format(message, args);
        }
        if (message != null && message.contains("%s") && cause != null) {
            return String.format(message, cause.getMessage());
        }
        return message;
    }
}
