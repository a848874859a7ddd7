// Stand-in of the host platform, not part of the library: string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Any object counts: null, or a value whose text is only white space, is blank.
     */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String substringAfter(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(value, separator);
    }

    public static String substringBefore(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(value, separator);
    }
}
