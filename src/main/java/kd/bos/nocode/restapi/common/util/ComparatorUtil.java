package kd.bos.nocode.restapi.common.util;

import java.util.Comparator;

public class ComparatorUtil {

    private ComparatorUtil() {
    }

    /**
     * Orders field names alphabetically, so a parent path comes before its children.
     */
    public static Comparator<String> getStringComparator() {
        return Comparator.naturalOrder();
    }
}
