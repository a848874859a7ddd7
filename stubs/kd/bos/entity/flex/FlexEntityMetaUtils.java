// Stand-in of the host platform, not part of the library: the flex properties that the host
// registers for each flex type.
package kd.bos.entity.flex;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlexEntityMetaUtils {
    private static final Map<Integer, List<FlexProperty>> FLEX_PROPERTIES = new ConcurrentHashMap<>();

    private FlexEntityMetaUtils() {
    }

    public static void register(int flexTypeId, List<FlexProperty> properties) {
        FLEX_PROPERTIES.put(flexTypeId, properties);
    }

    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        return FLEX_PROPERTIES.getOrDefault(flexTypeId, Collections.emptyList());
    }
}
