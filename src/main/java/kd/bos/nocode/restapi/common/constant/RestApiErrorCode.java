package kd.bos.nocode.restapi.common.constant;

/**
 * @description: REST API 错误码
 */
public enum RestApiErrorCode {
    HTTP_INTERNAL_ERROR
}
