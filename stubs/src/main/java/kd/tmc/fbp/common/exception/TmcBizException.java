// Stand-in for the treasury base library's TmcBizException (kd.tmc.fbp.common.exception): written from the project's calls.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** A treasury business error; the message is the error code's pattern filled with the arguments. */
public class TmcBizException extends KDBizException {
    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
