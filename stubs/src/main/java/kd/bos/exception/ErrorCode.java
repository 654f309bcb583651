// Stand-in for the host platform's ErrorCode (kd.bos.exception): written from the project's calls.
package kd.bos.exception;

import java.io.Serializable;

/** An error code and its message pattern (String.format style). */
public class ErrorCode implements Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
