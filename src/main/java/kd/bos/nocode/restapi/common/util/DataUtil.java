package kd.bos.nocode.restapi.common.util;

public class DataUtil {

    private DataUtil() {
    }

    /**
     * A value as long: a number as it is, a text parsed; null or blank text gives 0.
     */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }
}
