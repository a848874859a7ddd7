// Stand-in of the host platform's field-permission service, not part of the library: the fields of
// an entity that the host marks as not viewable.
package kd.bos.nocode.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NoCodePermHelper {
    private static final Map<String, Set<String>> NO_VIEW_FIELDS = new ConcurrentHashMap<>();

    private NoCodePermHelper() {
    }

    public static void setNoViewFields(String entityId, Set<String> fields) {
        NO_VIEW_FIELDS.put(entityId, fields);
    }

    public static Set<String> getNoViewFieldPermSet(String entityId) {
        return NO_VIEW_FIELDS.getOrDefault(entityId, Collections.emptySet());
    }
}
