// Stand-in of the host platform, not part of the library: the rows of a query, read once through a cursor.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    /**
     * The rows not read yet, behind a cursor of their own.
     */
    public DataSet copy() {
        return new DataSet(rows.subList(position, rows.size()));
    }

    /**
     * The rows not read yet, or the distinct values of the field among them.
     */
    public int count(String field, boolean distinct) {
        List<Row> rest = rows.subList(position, rows.size());
        return distinct ? (int) rest.stream().map(r -> r.get(field)).distinct().count() : rest.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
