// Stand-in for the host platform's data set: rows in memory, read once with hasNext/next or iterated.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    /**
     * Never advances the cursor, so the rows can be looped over again; on the host, iterating
     * consumes the data set and a second read needs copy.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.subList(cursor, rows.size()).iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet select(String[] fields) {
        List<Row> selected = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            selected.add(new Row(values));
        }
        return new DataSet(selected);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Row> distinct = new ArrayList<>();
        for (Row row : rows) {
            if (seen.add(new ArrayList<>(row.values().values()))) {
                distinct.add(row);
            }
        }
        return new DataSet(distinct);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
