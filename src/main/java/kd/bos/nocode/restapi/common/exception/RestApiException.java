/*
 * A runtime exception that carries a RestApiErrorCode. The two shorter constructors both delegate
 * to the three-argument one with HTTP_INTERNAL_ERROR, so only that constructor can set another
 * code.
 */
package kd.bos.nocode.restapi.common.exception;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * @description: REST API 异常，携带错误码
 */
public class RestApiException extends RuntimeException {

    private final RestApiErrorCode errorCode;

    /**
     * With no cause passed, the cause is null.
     */
    public RestApiException(String message) {
        this(message, null);
    }

    public RestApiException(String message, Throwable cause) {
        this(cause, RestApiErrorCode.HTTP_INTERNAL_ERROR, message);
    }

    public RestApiException(Throwable cause, RestApiErrorCode errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public RestApiErrorCode getErrorCode() {
        return errorCode;
    }
}
