// Stand-in of the host platform, not part of the library: the privacy center. The host marks the
// fields to desensitize; their values keep the first and last character, the rest becomes "*".
package kd.bos.dataentity.privacy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterUtils {
    private static final Set<IDataEntityProperty> MARKED = ConcurrentHashMap.newKeySet();

    private PrivacyCenterUtils() {
    }

    public static void markDesensitizeField(IDataEntityProperty property) {
        MARKED.add(property);
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene) {
        return MARKED.contains(property);
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, Object rule, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        StringBuilder masked = new StringBuilder(text);
        for (int i = 1; i < text.length() - 1; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }
}
