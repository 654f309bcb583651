// Stand-in for the treasury base library's TmcErrorCode (kd.tmc.fbp.common.errorcode): written from the project's calls.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

/** Error codes of the treasury base library. COMMON carries its message as the only argument. */
public class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    private TmcErrorCode() {
    }
}
