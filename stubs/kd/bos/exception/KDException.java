// Stand-in of the host platform, not part of the library: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
