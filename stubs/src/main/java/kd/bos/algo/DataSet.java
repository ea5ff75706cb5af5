/* Stand-in for the host platform (stubs/): the rows of a query, read into memory. */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads all result-set rows into memory under lower-cased column labels; next removes rows, while
 * iterator leaves them in place.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(new Row(values));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean hasNext() {
        return !rows.isEmpty();
    }

    public Row next() {
        return rows.remove(0);
    }

    @Override
    public void close() {
        rows.clear();
    }
}
