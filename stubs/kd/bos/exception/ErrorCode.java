// Stand-in for the platform's error code: a code and a message (which may hold format specifiers);
// the stand-in keeps only the message, which is all its callers read.
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
