/* Stand-in for the host platform (stubs/): one row of a DataSet, read by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Looks up values by lower-casing the name; getLong and getBigDecimal parse non-numeric values
 * from their text.
 */
public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString().trim());
    }
}
