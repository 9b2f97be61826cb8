// Platform stand-in: the rows of a query, to iterate, join, make distinct and close.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return !rows.isEmpty();
    }

    public DataSet union(DataSet other) {
        List<DynamicObject> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    public DataSet distinct() {
        Map<Map<String, Object>, DynamicObject> unique = new LinkedHashMap<>();
        rows.forEach(row -> unique.putIfAbsent(row.getValues(), row));
        return new DataSet(new ArrayList<>(unique.values()));
    }

    /** Releases the rows; a closed set has none. */
    @Override
    public void close() {
        rows.clear();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }
}
