// Stand-in of the host platform, not part of the library: one row of a query, its values by column.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Refuses a column that the query did not select.
     */
    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new KDException(new ErrorCode("", "Field " + field + " is not in the row " + values.keySet()));
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Timestamp getTimestamp(String field) {
        Date value = (Date) get(field);
        return value == null ? null : new Timestamp(value.getTime());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
