// Stand-in of the host platform, not part of the library: string helpers.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
