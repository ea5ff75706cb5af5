package kd.fi.er.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Raised inside a cash write-back when a source bill failed its check, to roll its transaction
 * back; the error itself has already been recorded by the write-back service.
 */
public class CasWbErException extends KDBizException {
    private static final long serialVersionUID = 1L;

    /**
     * args are passed with the error code to KDBizException.
     */
    public CasWbErException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
