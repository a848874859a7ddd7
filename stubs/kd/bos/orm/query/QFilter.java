// Stand-in of the host platform, not part of the library: a filter on one field of a record, "="
// or "in"; a reference compares by its id, and values compare by their text.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equalsIgnoreCase(cp)) {
            throw new KDException(new ErrorCode("", "Unsupported compare type " + cp));
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the record passes this filter.
     */
    public boolean test(DynamicObject record) {
        String actual = text(record.get(property));
        if ("=".equals(cp)) {
            return actual.equals(text(value));
        }
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        return values.stream().anyMatch(v -> actual.equals(text(v)));
    }

    private static String text(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
