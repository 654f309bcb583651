// Stand-in for the host platform's KDBizException (kd.bos.exception): written from the project's calls.
package kd.bos.exception;

import java.util.IllegalFormatException;

/** A business error shown to the user; getMessage() is the text. */
public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String pattern = code == null ? null : code.getMessage();
        if (args == null || args.length == 0) {
            return pattern;
        }
        if (pattern == null) {
            return String.valueOf(args[0]);
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return String.valueOf(args[0]);
        }
    }
}
