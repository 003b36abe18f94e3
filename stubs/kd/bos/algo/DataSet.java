// Stand-in for the platform's DataSet: the rows of a query, read by iterating and closed after
// use (closing lets the rows go).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Map<String, Object>> values) {
        for (Map<String, Object> v : values) {
            rows.add(new Row(v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
